/*
 * Binds rows of the per-user app table to grid cells and turns a cursor position back into an
 * AppInfo. newView inflates a cell and caches its child views in a ViewHolder tag. bindView then
 * reads the row the cursor points at, picks a label, resets the loading and badge indicators and
 * starts an asynchronous icon load. getItem and swapItems move the shared cursor to the given
 * position before reading, so they rely on the cursor holding the database's columns in ascending
 * sort order. swapItems hands reordering to AppInfoDatabase and does not touch the cursor itself.
 */
package com.pelsavio.virdroid.launcher;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.vmi.android.R;
import com.pelsavio.virdroid.imageloader.AsyncImageLoader;
import com.pelsavio.virdroid.imageloader.ImageRequest;

import java.util.HashMap;
import java.util.Map;

class AppGridAdapter extends CursorAdapter {

    /**
     * Package names mapped to localized string resources. A row whose package matches a key shows
     * the resource text instead of its stored name.
     */
    private static Map<String, Integer> BUILT_IN_NAMES;
    static {
        BUILT_IN_NAMES = new HashMap<String, Integer>();
        BUILT_IN_NAMES.put("com.android.browser", R.string.build_in_browser);
        BUILT_IN_NAMES.put("com.android.calculator2", R.string.build_in_calculator);
        BUILT_IN_NAMES.put("com.android.calendar", R.string.build_in_calendar);
        BUILT_IN_NAMES.put("com.android.contacts", R.string.build_in_contacts);
        BUILT_IN_NAMES.put("com.android.email", R.string.build_in_email); 
        BUILT_IN_NAMES.put("com.android.providers.downloads.ui", R.string.build_in_downloads);
        BUILT_IN_NAMES.put("com.android.settings", R.string.build_in_setting);
        BUILT_IN_NAMES.put("com.android.gallery", R.string.build_in_gallery);
        BUILT_IN_NAMES.put("com.pelsavio.uniacamera", R.string.build_in_camera);
        BUILT_IN_NAMES.put("com.android.music", R.string.build_in_music);
        BUILT_IN_NAMES.put("com.android.camera", R.string.build_in_video_recorder);
        BUILT_IN_NAMES.put("com.android.soundrecorder", R.string.build_in_sound_recorder);
    }

    AppGridAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    /**
     * Reads the sort_order values at the two adapter positions and asks the database to move the
     * first to the second, shifting the entries between them. For example, orders 3 and 6 become
     * rearrange(3, 6). The cursor keeps its old contents, so the grid shows the new order only
     * once a fresh cursor is supplied.
     */
    public void swapItems(int from, int to) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(from);
        int columnIndexSortOrder = cursor.getColumnIndex("sort_order");
        int from_order = cursor.getInt(columnIndexSortOrder);
        cursor.moveToPosition(to);
        int to_order = cursor.getInt(columnIndexSortOrder);
        AppInfoDatabase.getInstance().rearrange(from_order, to_order);
    }

    /**
     * Runs for every new or recycled cell, so each view it touches must be reset here. Otherwise
     * state from an earlier row would remain visible.
     */
    public void bindView(android.view.View view, android.content.Context context, android.database.Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int nameColumnIndex = cursor.getColumnIndex("name");
        int packageColumnIndex = cursor.getColumnIndex("package_name");
        int iconUrlColumIndex = cursor.getColumnIndex("icon_url");
        int badgeCountColumIndex = cursor.getColumnIndex("badge");
        String appName = cursor.getString(nameColumnIndex);
        String iconUrl = cursor.getString(iconUrlColumIndex);
        String packageName = cursor.getString(packageColumnIndex);

        // Example: a row with package "com.android.music" shows R.string.build_in_music whatever
        // its name column holds.
        Integer resId = BUILT_IN_NAMES.get(packageName);
        if (resId != null) {
            holder.nameView.setText(resId);
        } else {
            holder.nameView.setText(appName);
        }

        // Clearing the animation and hiding both loading images returns a recycled cell to its
        // idle look.
        holder.loadingView.clearAnimation();
        holder.loadingView.setVisibility(View.GONE);
        holder.loadingCircleView.setVisibility(View.GONE);

        int badgeCount = cursor.getInt(badgeCountColumIndex);
        if (badgeCount > 0) {
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift
            // between rows with and without a badge.
            holder.badgeView.setVisibility(View.INVISIBLE);
        }

        // A package name that is a web address gets the bundled web drawable. Other rows get their
        // bitmap cleared, so a recycled cell does not keep the previous row's icon while the new
        // one loads.
        if (packageName.startsWith("http://") || packageName.startsWith("https://")) {
            holder.iconView.setImageResource(R.drawable.web);
        } else {
            holder.iconView.setImageBitmap(null);
        }

        // A row without an icon URL keeps the icon set above.
        if (TextUtils.isEmpty(iconUrl)) {
            return;
        }
        // The package name is passed as the file name and the cell's icon view as the target. The
        // load call returns without waiting for the image.
        ImageRequest request = new ImageRequest.RequestBuilder().setUrl(iconUrl).setFileName(packageName).setImageView(holder.iconView)
                .build();
        AsyncImageLoader.getInstance(context).load(request);
    }

    /**
     * Moves the adapter's cursor to the position and copies every column of that row into a new
     * AppInfo. The cursor is left at that position afterwards.
     */
    public Object getItem(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        int idIndex = cursor.getColumnIndex("_id");
        int nameIndex = cursor.getColumnIndex("name");
        int packageNameIndex = cursor.getColumnIndex("package_name");
        int iconUrlIndex = cursor.getColumnIndex("icon_url");
        int versionIndex = cursor.getColumnIndex("version");
        int badgeIndex = cursor.getColumnIndex("badge");
        int sortOrderIndex = cursor.getColumnIndex("sort_order");
        int typeIndex = cursor.getColumnIndex("type");
        int downloadUrlIndex = cursor.getColumnIndex("download_url");
        int ssoEnableIndex = cursor.getColumnIndex("sso_enable");

        int id = cursor.getInt(idIndex);
        String name = cursor.getString(nameIndex);
        String packageName = cursor.getString(packageNameIndex);
        String iconUrl = cursor.getString(iconUrlIndex);
        int version = cursor.getInt(versionIndex);
        int badge = cursor.getInt(badgeIndex);
        int sortOrder = cursor.getInt(sortOrderIndex);
        AppInfo appInfo = new AppInfo();
        appInfo.id = id;
        appInfo.name = name;
        appInfo.packageName = packageName;
        appInfo.iconUrl = iconUrl;
        appInfo.versionCode = version;
        appInfo.badge = badge;
        appInfo.sortOrder = sortOrder;
        appInfo.type = cursor.getInt(typeIndex);
        appInfo.downloadUrl = cursor.getString(downloadUrlIndex);
        appInfo.ssoEnable = cursor.getInt(ssoEnableIndex);
        return appInfo;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflating with attachToRoot false lets the grid attach the cell itself while still
        // applying the parent's layout parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.paged_grid_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.iconView = (ImageView) view.findViewById(R.id.app_icon);
        holder.nameView = (TextView) view.findViewById(R.id.app_name);
        holder.badgeView = (ImageView) view.findViewById(R.id.tv_badge);
        holder.loadingCircleView = (ImageView) view.findViewById(R.id.iv_loading_circle);
        holder.loadingView = (ImageView) view.findViewById(R.id.iv_loading);
        // Storing the holder as the tag lets bindView reach the child views without searching the
        // view tree again.
        view.setTag(holder);
        return view;
    }

    /**
     * Holds the child views of one grid cell, one instance per inflated view.
     */
    private static class ViewHolder {
        ImageView iconView;
        TextView nameView;
        ImageView badgeView;
        ImageView loadingCircleView;
        ImageView loadingView;
    }
}
