/*
 * Shows the signed-in user's apps as pages of four-column grids, opens the remote session when one
 * is tapped, and keeps both the grid and the wallpaper current. onCreate attaches this activity to
 * the shared LauncherModel and then calls startLoader; the model answers through bindApps, which
 * swaps a fresh cursor into gridAdapter and rebuilds every page. Each page is a GridView whose
 * PageAdapter is a fixed window of APPS_PER_PAGE rows onto gridAdapter, so the pages share one
 * cursor. Local broadcasts for app, notification and wallpaper changes start a reload. The static
 * launching flag is set when an app is opened and cleared the next time this screen resumes.
 */
package com.pelsavio.virdroid.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.imageloader.AsyncImageLoader;
import com.pelsavio.virdroid.imageloader.ImageRequest;
import com.pelsavio.virdroid.lockscreen.LockManager;
import com.pelsavio.virdroid.ui.HybridActivity;
import com.pelsavio.virdroid.util.PermissionUtils;
import com.pelsavio.virdroid.vds.VirtualDeviceManager;
import com.pelsavio.virdroid.vds.misc.VirtualSettingsChannel;
import com.pelsavio.virdroid.widget.LinePageIndicator;
import com.pelsavio.vmi.android.R;

import java.util.ArrayList;

/**
 * The home screen after sign-in: the signed-in user's apps from AppInfoDatabase, shown through
 * AppGridAdapter in pages of a ViewPager with a line page indicator, over the wallpaper. A tap on
 * an app asks the remote VM to launch it and opens the session. Hosts the menu and the first-run
 * guide.
 */
public class PagedLauncher extends FragmentActivity implements LauncherModel.Callbacks {
    /**
     * With COLUMNS at 4, APPS_PER_PAGE is 4 × 4 = 16 apps, so each page holds four rows.
     */
    private static final int COLUMNS = 4;
    private static final int APPS_PER_PAGE = COLUMNS * 4;
    /**
     * Request code handed to LockManager when the lock screen has to be verified.
     */
    private static final int REQUEST_VERIFY_LOCK = 1;

    /** Guide pages: 1 the app-drag page, 2 the open-app page. */
    private static final int GUIDE_ALL_PAGES = 3;

    /** True from a launch until this screen is shown again. */
    private static boolean launching = false;

    /**
     * Starts with no cursor and a count of 0, so the pager shows no pages until bindApps supplies
     * one.
     */
    private AppGridAdapter gridAdapter;
    private AppPagerAdapter pagerAdapter;
    private ViewPager pager;
    private LinePageIndicator pageIndicator;
    private ImageView wallpaperView;
    private View menuContainer;
    private LauncherModel model;

    /**
     * App-list and notification changes re-run the model's loader, which ends in bindApps; a
     * wallpaper change only re-reads the wallpaper URL.
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("apps_changed".equals(intent.getAction()) || "action.VNOTIFICATION_UPDATED".equals(intent.getAction())) {
                model.startLoader();
            } else if ("wallpaper_changed".equals(intent.getAction())) {
                loadWallpaper();
            }
        }
    };

    /**
     * Static, so other screens can ask without holding this activity; it is true from launchApp
     * until the next onResume.
     */
    public static boolean isLaunching() {
        return launching;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paged_launcher);

        wallpaperView = (ImageView) findViewById(R.id.iv_wallpaper);
        pageIndicator = (LinePageIndicator) findViewById(R.id.page_indicator);
        menuContainer = findViewById(R.id.menu_container);
        pager = (ViewPager) findViewById(R.id.app_pager);
        // Nothing is shown until the model's first bindApps swaps a cursor in.
        gridAdapter = new AppGridAdapter(this, null, 0);
        pagerAdapter = new AppPagerAdapter();
        pager.setAdapter(pagerAdapter);
        // Keeps the indicator's highlighted line on the page the user has swiped to.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageIndicator.setCurrentPage(position);
                pageIndicator.invalidate();
            }
        });

        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button toggles the menu panel; Back also closes it (see onBackPressed).
                menuContainer.setVisibility(menuContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On recreation the fragment manager restores the menu and guide on its own, so adding
        // them again would stack duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.menu_container, new MenuFragment()).commit();
            // The guide keeps appearing on each fresh start until dismissGuide stores false.
            if (prefs.getBoolean("ShowLauncherGuide", true)) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.guide_container, LauncherGuideFragment.newInstance(GUIDE_ALL_PAGES)).commit();
            }
        }

        IntentFilter filter = new IntentFilter("apps_changed");
        filter.addAction("wallpaper_changed");
        filter.addAction("action.VNOTIFICATION_UPDATED");
        // This receiver stays registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(changeReceiver, filter);

        model = SafeMobileApplication.launcherModel;
        // Callbacks are set before startLoader so the load's bindApps reaches this instance; the
        // model itself is created once in the application's onCreate.
        model.setCallbacks(this);
        model.startLoader();
        loadWallpaper();

        // created is true only on the first creation, so the single-app auto-launch is not
        // repeated on recreation or on onNewIntent.
        handleIntent(getIntent(), savedInstanceState == null);

        LockManager.getInstance().registerActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it rather than the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen ends the launching state that launchApp began.
        launching = false;
        PermissionUtils.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeReceiver);
        // Stops the shared model's load and detaches the cursor before the activity goes away.
        model.cancelLoader();
        gridAdapter.changeCursor(null);
        super.onDestroy();

        LockManager.getInstance().unregisterActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu; only with the menu hidden does it leave the activity.
        if (menuContainer.getVisibility() == View.VISIBLE) {
            menuContainer.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Verifies the screen lock unless the user has just signed in or comes back from a screen that
     * did; then opens the app named by "packagename" (a notification), or on first start the one
     * app of single-app mode.
     */
    private void handleIntent(Intent intent, boolean created) {
        // Lock verification is skipped when either extra is true, i.e. right after a manual
        // sign-in or when the caller has already verified.
        if (!intent.getBooleanExtra("skip_verify", false) && !intent.getBooleanExtra("manual_login", false)) {
            LockManager.getInstance().launchLockIfNeeded(this, REQUEST_VERIFY_LOCK);
        }
        String packageName = intent.getStringExtra("packagename");
        // A package name is opened only when it is in the local app database; otherwise the
        // single-app package is opened, and only on the first creation.
        if (!TextUtils.isEmpty(packageName) && AppInfoDatabase.getInstance().containsPackage(packageName)) {
            launchApp(packageName);
        } else if (created && SingleAppPreferences.getInstance().isSingleAppMode(this)) {
            String singleApp = SingleAppPreferences.getInstance().getPackageName(this);
            if (!TextUtils.isEmpty(singleApp)) {
                launchApp(singleApp);
            }
        }
    }

    /**
     * Asks the remote VM to launch the package, or to open the web clip when the name is a URL,
     * then opens the session screen.
     */
    private void launchApp(String packageName) {
        VirtualSettingsChannel channel = (VirtualSettingsChannel) VirtualDeviceManager.getInstance(this)
                .getDeviceByName(VirtualSettingsChannel.getChannelName());
        // With no settings channel no launch request goes out, yet the session screen still opens.
        if (channel != null) {
            boolean webClip = packageName.startsWith("http://") || packageName.startsWith("https://");
            channel.launchApp(webClip ? 1 : 0, packageName, null);
        }
        // Set before the session screen starts and cleared in onResume when this screen returns.
        launching = true;
        startActivity(new Intent(this, HybridActivity.class));
    }

    private void loadWallpaper() {
        // A missing or empty "pref_wallpaper" leaves the wallpaper view as it is.
        String url = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_wallpaper", null);
        if (!TextUtils.isEmpty(url)) {
            ImageRequest request = new ImageRequest.RequestBuilder().setUrl(url).setFileName("wallpaper")
                    .setImageView(wallpaperView).build();
            AsyncImageLoader.getInstance(this).load(request);
        }
    }

    /**
     * Called by the "Got it" button of the guide's last page; the guide is not shown again.
     */
    public void dismissGuide() {
        // The preference is written first, so the guide stays dismissed even if the fragment is
        // already gone.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("ShowLauncherGuide", false).apply();
        Fragment guide = getSupportFragmentManager().findFragmentById(R.id.guide_container);
        if (guide != null) {
            getSupportFragmentManager().beginTransaction().remove(guide).commit();
        }
    }

    /**
     * Runs on the UI thread once LauncherModel has read the visible apps; the grid then shows the
     * same rows through a fresh cursor. items is null when there are none.
     */
    @Override
    public void bindApps(ArrayList<AppInfo> items) {
        // The cursor is swapped before notifyDataSetChanged, because the pager's page count is
        // read from gridAdapter's new count.
        gridAdapter.changeCursor(AppInfoDatabase.getInstance().getVisibleApps());
        pagerAdapter.notifyDataSetChanged();
        // The indicator gets the new page count and current page, then is re-measured and redrawn,
        // since the number of lines can change.
        pageIndicator.setPageCount(pagerAdapter.getCount());
        pageIndicator.setCurrentPage(pager.getCurrentItem());
        pageIndicator.requestLayout();
        pageIndicator.invalidate();
    }

    /**
     * One GridView per page of APPS_PER_PAGE apps. Pages are rebuilt whenever the apps change.
     */
    private class AppPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Ceiling division: 0 apps give 0 pages, 16 give 1, and 17 give (17 + 15) / 16 = 2.
            return (gridAdapter.getCount() + APPS_PER_PAGE - 1) / APPS_PER_PAGE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so each page gets a new PageAdapter over the new cursor.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int page) {
            GridView grid = new GridView(PagedLauncher.this);
            grid.setNumColumns(COLUMNS);
            // Page n starts at cursor position n × 16; page 2, for example, starts at 32.
            grid.setAdapter(new PageAdapter(page * APPS_PER_PAGE));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cast relies on gridAdapter.getItem returning an AppInfo, which
                    // PageAdapter passes through unchanged.
                    AppInfo appInfo = (AppInfo) parent.getAdapter().getItem(position);
                    launchApp(appInfo.packageName);
                }
            });
            container.addView(grid);
            // The GridView itself is the page key, which is what isViewFromObject compares
            // against.
            return grid;
        }

        @Override
        public void destroyItem(ViewGroup container, int page, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * One page's window onto gridAdapter, starting at cursor position first.
     */
    private class PageAdapter extends BaseAdapter {
        private final int first;

        PageAdapter(int first) {
            this.first = first;
        }

        @Override
        public int getCount() {
            // With 20 apps, page 0 shows min(16, 20) = 16 and page 1 shows min(16, 20 − 16) = 4; a
            // start past the end gives a negative difference, which max turns into 0.
            return Math.max(0, Math.min(APPS_PER_PAGE, gridAdapter.getCount() - first));
        }

        @Override
        public Object getItem(int position) {
            // Every position is shifted by first, so position 3 on page 1 is cursor row 19.
            return gridAdapter.getItem(first + position);
        }

        @Override
        public long getItemId(int position) {
            return gridAdapter.getItemId(first + position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return gridAdapter.getView(first + position, convertView, parent);
        }
    }
}
