/*
 * Drives the launcher through a real sign-in against the StubServer that TestKit points at, then
 * checks the app grid, the refetch the VM can trigger, the first-run guide, the side menu and
 * single-app mode. signIn runs TestKit's sign-in and returns the launcher intent it started, and
 * can also run UniaService until UniaManager reports a connection. open builds PagedLauncher from
 * that intent and keeps its controller so tearDown can close it. firstPage and names read the
 * first pager page only once it holds the expected number of tiles. A test that needs other
 * account data starts its own StubServer and swaps it in through TestKit.useServer, which tearDown
 * reverses.
 */
package com.pelsavio.virdroid.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.stubserver.StubServer;
import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.lockscreen.ChooseLockGeneric;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.service.UniaService;
import com.pelsavio.virdroid.ui.HybridActivity;
import com.pelsavio.virdroid.ui.LoginServerActivity;
import com.pelsavio.virdroid.widget.BandwidthIndicator;
import com.pelsavio.vmi.android.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The launcher's jobs (issue 6), from a real sign-in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only when signIn is asked to connect, so tearDown destroys the service just in the tests
     * that started one.
     */
    private ServiceController<UniaService> service;
    /**
     * Holds the most recent activity open built; a test that opens the launcher twice must close
     * the first one itself, because the field is overwritten.
     */
    private ActivityController<PagedLauncher> controller;

    /**
     * Non-null only in the single-app test; tearDown uses it to know whether the shared server
     * must be swapped back.
     */
    private StubServer singleAppServer;
    /**
     * What TestKit.useServer returned when the single-app server was swapped in, so tearDown can
     * restore it for the tests that follow.
     */
    private StubServer previousServer;

    @After
    public void tearDown() {
        // Walks the activity through pause, stop and destroy, so it does not outlive the test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        // The previous server is put back before the single-app server stops, so TestKit never
        // points at a server that has already stopped.
        if (singleAppServer != null) {
            TestKit.useServer(previousServer);
            singleAppServer.stop();
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Signs in and returns the launcher intent the sign-in started. */
    private Intent signIn(boolean connect) {
        // TestKit.signIn returns the intent for the session service, while the launcher is the
        // next activity the application started, read from the shadow.
        Intent start = TestKit.signIn();
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(PagedLauncher.class.getName(), launcher.getComponent().getClassName());
        if (connect) {
            service = TestKit.uniaService();
            // Hands the sign-in's own intent to the service, so the session it opens belongs to
            // the account that just signed in.
            service.withIntent(start).startCommand(0, 1);
            // the token check polls on the main looper's clock (the VM's boot time, then every 2 s)
            TestKit.waitFor("the session", () -> {
                // Each poll moves the main looper's clock on by 100 ms; polling alone would never
                // advance the clock the token check waits on.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return UniaManager.getInstance(app).isConnected();
            });
        }
        return launcher;
    }

    private PagedLauncher open(Intent intent) {
        controller = Robolectric.buildActivity(PagedLauncher.class, intent).setup();
        return controller.get();
    }

    private static GridView firstPage(PagedLauncher launcher, int apps) {
        ViewPager pager = launcher.findViewById(R.id.app_pager);
        // Waits for both conditions because the pager may exist before its first page is added,
        // and the page may exist before the adapter has filled it; the count must match exactly,
        // so extra tiles also keep the wait going.
        TestKit.waitFor(apps + " apps on the grid", () -> pager.getChildCount() > 0
                && ((GridView) pager.getChildAt(0)).getChildCount() == apps);
        return (GridView) pager.getChildAt(0);
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        // Reads the label of each tile that is a child of the grid, in on-screen order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void gridShowsTheUsersAppsWithBadgesAndDownloadedIcons() {
        Intent intent = signIn(false);
        // The badge is set before the launcher opens, so the grid shows it when it is first drawn;
        // only the browser, the second tile, gets a count.
        AppInfoDatabase.getInstance().updateBadge("com.android.browser", 2);
        GridView grid = firstPage(open(intent), 3);
        // a built-in package shows the app's own label, not the name the server gave ("Web Browser")
        assertEquals(Arrays.asList("Mail", app.getString(R.string.build_in_browser), "Files"), names(grid));
        // The AppInfo behind the tile still carries the server's name; only the label shown is
        // swapped.
        assertEquals("Web Browser", ((AppInfo) grid.getItemAtPosition(1)).name);
        // The first tile has no badge count, so its badge view stays INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.tv_badge).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.tv_badge).getVisibility());
        // Icons arrive from the server after the tiles, so the test waits until all three tiles
        // have a drawable instead of checking right away.
        TestKit.waitFor("the icons from the server", () -> {
            for (int i = 0; i < 3; i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.app_icon)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void appWithoutAnIconUrlStillShowsOnTheGrid() {
        Intent intent = signIn(false);
        AppInfo mail = new AppInfo();
        mail.id = 1;
        mail.name = "Mail";
        mail.packageName = "com.example.mail";
        mail.iconUrl = "";
        // Replaces the whole list the server gave with this single entry, so the page must end up
        // with exactly one tile.
        AppInfoDatabase.getInstance().replaceAppInfos(Arrays.asList(mail));
        assertEquals(Arrays.asList("Mail"), names(firstPage(open(intent), 1)));
    }

    @Test
    public void policyChangeFromTheVmRefetchesAppsAndWallpaper() {
        Intent intent = signIn(true);
        // Emptying the app list and dropping the saved wallpaper means that apps and a wallpaper
        // can only reappear through the refetch these lines trigger.
        AppInfoDatabase.getInstance().clearUserApps();
        prefs().edit().remove("pref_wallpaper").commit();
        PagedLauncher launcher = open(intent);
        ViewPager pager = launcher.findViewById(R.id.app_pager);
        // The pager has no pages yet, which shows that the grid starts empty.
        assertEquals(0, pager.getAdapter().getCount());

        // Both lines are sent from the VM side of the server; the app list is expected to be
        // refetched only after the second one.
        TestKit.server().vm().sendLine("MSG 0 connect:settings:5");
        TestKit.server().vm().sendLine("MSG 5 policy_change");
        // The wait inside firstPage covers the refetch, which finishes after the lines are sent.
        assertEquals(Arrays.asList("Mail", "Browser", "Files"), names(firstPage(launcher, 3)));
        TestKit.waitFor("the wallpaper", () -> ((ImageView) launcher.findViewById(R.id.iv_wallpaper)).getDrawable() != null);
        // The saved wallpaper value is a URL, and only its path is checked, since the host depends
        // on the server's address.
        assertTrue(prefs().getString("pref_wallpaper", "").endsWith("/static/wallpaper/alice.png"));
    }

    @Test
    public void firstRunGuideShowsItsPagesUntilGotIt() {
        Intent intent = signIn(false);
        PagedLauncher launcher = open(intent);
        ViewPager pages = launcher.findViewById(R.id.pager);
        // The guide has two pages, and the got-it button is hidden on the first one, so the user
        // must page forward to close the guide.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(View.VISIBLE, ((CirclePageIndicator) launcher.findViewById(R.id.indicator)).getVisibility());
        assertEquals(View.INVISIBLE, pages.getChildAt(0).findViewById(R.id.btn_got_it).getVisibility());
        pages.setCurrentItem(1);
        // Clicks the button on the second page's view once the pager has been moved to that page.
        pages.getChildAt(1).findViewById(R.id.btn_got_it).performClick();
        // Closing removes the guide's pager from the layout, so a null lookup shows that it has
        // gone.
        TestKit.waitFor("the guide to close", () -> launcher.findViewById(R.id.pager) == null);
        assertFalse(prefs().getBoolean("ShowLauncherGuide", true));
        // The first launcher is closed here because open overwrites the field that tearDown would
        // use to close it.
        controller.pause().stop().destroy();
        // Reopening with the same intent shows no guide, because the preference now records that
        // it has been seen.
        assertNull(open(intent).findViewById(R.id.pager));
    }

    @Test
    public void menuShowsTheAccountAndItsSettingsWorkAndSignOutEndsTheSession() throws Exception {
        Intent intent = signIn(true);
        PagedLauncher launcher = open(intent);
        launcher.findViewById(R.id.btn_menu).performClick();
        View menu = launcher.findViewById(R.id.menu_container);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(TestKit.address(), ((TextView) menu.findViewById(R.id.server)).getText().toString());
        assertEquals(TestKit.USER, ((TextView) menu.findViewById(R.id.account)).getText().toString());

        // stream quality: shown, saved and sent to the VM
        assertEquals(View.VISIBLE, menu.findViewById(R.id.rl_optimize).getVisibility());
        menu.findViewById(R.id.rl_optimize).performClick();
        // Picks the first option of the quality dialog; the stored value becomes 2, compared with
        // a default of 1 if nothing had been saved.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, prefs().getInt("StreamQuality", 1));
        assertEquals(app.getString(R.string.optmize_quality),
                ((TextView) menu.findViewById(R.id.tv_optimize_selection)).getText().toString());
        // The choice reaches the VM as a QUALITY line, so the test waits for it among the lines
        // the server received.
        TestKit.waitFor("QUALITY 2 at the VM", () -> TestKit.server().vm().received().contains("QUALITY 2"));

        // the toggles
        menu.findViewById(R.id.rl_show_home).performClick();
        menu.findViewById(R.id.rl_show_network_indicator).performClick();
        assertFalse(prefs().getBoolean("ShowVirtualHomeKey", true));
        assertFalse(prefs().getBoolean("ShowNetworkIndicator", true));

        // speed test against the stand-in's download
        menu.findViewById(R.id.btn_test_now).performClick();
        // The stored timestamp is 0 until a speed test finishes, so the wait ends only when a
        // result has been written.
        TestKit.waitFor("the speed test", () -> prefs().getLong("LastNetworkSpeedTestTimestamp", 0) > 0);
        assertTrue(((TextView) menu.findViewById(R.id.tv_network_speed)).getText().toString().endsWith("bps"));
        BandwidthIndicator indicator = menu.findViewById(R.id.cv_bandwidth_indicator);
        // The indicator's level and colour are private, so reflection reads them; the text colour
        // is expected to match the indicator's active colour.
        assertTrue((int) ReflectionHelpers.getField(indicator, "level") >= 1);
        assertEquals(((TextView) menu.findViewById(R.id.tv_network_speed)).getCurrentTextColor(),
                (int) ReflectionHelpers.getField(indicator, "activeColor"));

        // screen lock row
        menu.findViewById(R.id.rl_screenlock).performClick();
        // The screen-lock row opens the lock chooser, read from the launcher's started activities.
        assertEquals(ChooseLockGeneric.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // sign out: confirm, the VM session and the server session end, back to the server screen
        assertTrue(TestKit.appListAllowed());
        menu.findViewById(R.id.sign_out).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirm button posted to the main looper before the started
        // activity is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(LoginServerActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // Sign-out drops the signed-in flag, so the next start does not treat the user as signed
        // in.
        assertFalse(prefs().contains("pref_has_signed"));
        TestKit.waitFor("BYE at the VM", () -> TestKit.server().vm().received().contains("BYE"));
        TestKit.waitFor("the server session to end", () -> !TestKit.appListAllowed());
    }

    @Test
    public void singleAppModeOpensTheConfiguredAppAfterSignIn() throws Exception {
        // Turns single-app mode on and sets the package field to a JSON string naming the files
        // app, both by text replacement on the shared account file.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/accounts.json")), StandardCharsets.UTF_8)
                .replace("\"single_app\": 0", "\"single_app\": 1")
                .replace("\"package\": \"\"", "\"package\": \"{\\\"package_name\\\":\\\"com.example.files\\\"}\"");
        // The edited accounts file goes to a fresh temporary directory, so the shared file under
        // stubs stays unchanged for other tests.
        Path dir = Files.createTempDirectory("singleapp");
        Files.write(dir.resolve("accounts.json"), data.getBytes(StandardCharsets.UTF_8));
        singleAppServer = StubServer.start(dir.resolve("accounts.json"), dir.resolve("stubserver.p12"));
        previousServer = TestKit.useServer(singleAppServer);

        // The launcher opens on the intent from a connected sign-in; in single-app mode it starts
        // HybridActivity rather than showing the grid.
        PagedLauncher launcher = open(signIn(true));
        assertEquals(HybridActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The expected prefix is the SETTING line with launch_app set to the Base64 of the launch
        // JSON; NO_WRAP keeps newlines out of the encoded text.
        String launch = "SETTING {\"launch_app\":\"" + Base64.encodeToString(
                "{\"type\":0,\"package_name\":\"com.example.files\"}".getBytes(), Base64.NO_WRAP);
        // Matches by prefix because the line carries more text after the encoded value.
        TestKit.waitFor("launch_app at the VM",
                () -> singleAppServer.vm().received().stream().anyMatch(l -> l.startsWith(launch)));
    }
}
