package com.pelsavio.virdroid.launcher;

/**
 * One app the server assigned to the user, as parsed from the server's app list and as stored in
 * a row of app_info_table.
 */
public class AppInfo {
    public int id;
    public String name;
    public String packageName;
    public String iconUrl;
    /** The app's version code (the server's version_code, the table's version column). */
    public int versionCode;
    public int badge;
    public int sortOrder;
    /** 0 for an app shown in the grid; other types are not shown. */
    public int type;
    public String downloadUrl;
    /** 1 when single sign-on is enabled for the app, else 0. */
    public int ssoEnable;
}
