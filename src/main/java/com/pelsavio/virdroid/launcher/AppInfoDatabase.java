/*
 * Stores, for each logged-in user, the apps shown in the launcher in one SQLite table, and serves
 * cursors, badge updates, order changes and lookups on it. Every query and update filters on
 * user_name, using the name read from default shared preferences at call time, so changing the
 * stored user changes which rows every method sees. replaceAppInfos rebuilds a user's rows from a
 * new list through two scratch tables inside one transaction, keeping badge and sort order for
 * known ids. rearrange then changes sort_order when the adapter's swapItems calls it. The single
 * instance holds one writable connection opened from the application context.
 */
package com.pelsavio.virdroid.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.virdroid.SafeMobileApplication;

import java.util.List;

public class AppInfoDatabase {
    private SQLiteDatabase database;
    private static AppInfoDatabase instance;

    private AppInfoDatabase(Context context) {
        AppInfoDatabaseHelper helper = new AppInfoDatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * Creates the instance lazily on first call. Synchronized so that two threads cannot open two
     * helpers at once.
     */
    public static synchronized AppInfoDatabase getInstance() {
        if (instance == null) {
            instance = new AppInfoDatabase(SafeMobileApplication.getContext());
        }
        return instance;
    }

    /**
     * Returns "" when no user has been stored, in which case queries match only rows whose
     * user_name is the empty string.
     */
    private String getLastLoggedUser() {
        return PreferenceManager.getDefaultSharedPreferences(SafeMobileApplication.getContext()).getString("LastLoggedUser", "");
    }

    /**
     * Moves the entry with sort order {@code from} to {@code to}, shifting the
     * entries in between by one position.
     */
    public void rearrange(int from, int to) {
        // All updates go into one transaction. If any step throws, the catch logs it,
        // setTransactionSuccessful is skipped and endTransaction rolls every change back.
        database.beginTransaction();
        Cursor cursor = null;
        try {
            // Only rows between the two orders take part, in ascending order, so the first row
            // holds the smaller order and the last row the larger. An empty range makes the first
            // getInt throw, which leads to the rollback.
            cursor = database.query("app_info_table", null, "sort_order BETWEEN ? AND ? AND user_name=? ",
                    new String[]{(Math.min(from, to) + ""), (Math.max(from, to) + ""), getLastLoggedUser()}, null, null, "sort_order ASC ");
            int columnIndexSortOrder = cursor.getColumnIndex("sort_order");
            int columnIndexId = cursor.getColumnIndex("_id");
            // Moving down: each row takes the order of the row before it, and the first row takes
            // the last order. Example: orders 2,3,4,5 with from 2 and to 5 leave rows 3,4,5 at
            // orders 2,3,4 and the old row 2 at order 5.
            if (from < to) {
                cursor.moveToFirst();
                int previous_order = cursor.getInt(columnIndexSortOrder);
                int previous_id = cursor.getInt(columnIndexId);
                while (cursor.moveToNext()) {
                    int current_order = cursor.getInt(columnIndexSortOrder);
                    int current_id = cursor.getInt(columnIndexId);
                    {
                        ContentValues values = new ContentValues();
                        values.put("sort_order", previous_order);
                        database.update("app_info_table", values, "_id =? AND user_name =? ", new String[]{(current_id + ""), getLastLoggedUser()});
                    }
                    // Remembers this row's order from before its update, to hand to the next row.
                    previous_order = current_order;
                }
                {
                    // the first entry takes the last sort order
                    ContentValues values = new ContentValues();
                    values.put("sort_order", previous_order);
                    database.update("app_info_table", values, "_id =? AND user_name =? ", new String[]{(previous_id + ""), getLastLoggedUser()});
                }
            } else {
                // Moving up walks from the end: each row takes the order of the row after it, and
                // the last row ends with the first order. Example: from 5 to 2 over orders 2..5
                // gives rows 4,3,2 the orders 5,4,3 and the old row 5 the order 2. When from
                // equals to, this branch runs and writes the row's own order back.
                cursor.moveToLast();
                int previous_order = cursor.getInt(columnIndexSortOrder);
                int previous_id = cursor.getInt(columnIndexId);
                while (cursor.moveToPrevious()) {
                    int current_order = cursor.getInt(columnIndexSortOrder);
                    int current_id = cursor.getInt(columnIndexId);
                    {
                        ContentValues values = new ContentValues();
                        values.put("sort_order", previous_order);
                        database.update("app_info_table", values, "_id =? AND user_name =? ", new String[]{(current_id + ""), getLastLoggedUser()});
                    }
                    previous_order = current_order;
                }
                {
                    // the last entry takes the first sort order
                    ContentValues values = new ContentValues();
                    values.put("sort_order", previous_order);
                    database.update("app_info_table", values, "_id =? AND user_name =? ", new String[]{(previous_id + ""), getLastLoggedUser()});
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("AppInfoDatabase", "exception while rearrange", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.endTransaction();
        }
    }

    /**
     * Changes only type 0 rows of the current user, so other users keep their badges.
     */
    public void updateBadge(String packageName, int badge) {
        ContentValues values = new ContentValues();
        values.put("badge", badge);
        database.update(
                "app_info_table",
                values,
                "type = 0 AND package_name = ? AND user_name = ? ",
                new String[]{packageName, getLastLoggedUser()});
    }

    /**
     * The merge works by id. A known id keeps badge and sort_order from its old row, and a new id
     * gets sort_order = _id + the user's current maximum.
     */
    public synchronized void replaceAppInfos(List<AppInfo> appInfoList) {
        database.beginTransaction();
        // The scratch table holds the incoming list without badge, sort_order or user_name
        // columns. Those values come from the join below.
        database.execSQL("CREATE TABLE IF NOT EXISTS app_info_table_tmp(_id INTEGER, name TEXT, package_name TEXT, icon_url TEXT, version INTEGER DEFAULT 0, type INTEGER DEFAULT 0, download_url TEXT, sso_enable INTEGER DEFAULT 0) ");
        SQLiteStatement smtInsert = null;
        try {
            smtInsert = database.compileStatement("INSERT INTO app_info_table_tmp( _id, name, package_name, icon_url, version, type, download_url, sso_enable)" +
                    "VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )");
            for (AppInfo appInfo : appInfoList) {
                // Rows with this package name and rows of type 2 are never stored.
                if (!"com.pelsavio.ba.mobile.appstore".equals(appInfo.packageName) && appInfo.type != 2) {
                    // Only type 0 rows get an _id. Because clearBindings runs after each insert,
                    // other types are stored with a NULL _id and so match no old row in the join.
                    if (appInfo.type == 0) {
                        smtInsert.bindLong(1, appInfo.id);
                    }
                    // bindString throws on null, so a null name, package name or icon URL aborts
                    // the whole rebuild through the catch below.
                    smtInsert.bindString(2, appInfo.name);
                    smtInsert.bindString(3, appInfo.packageName);
                    smtInsert.bindString(4, appInfo.iconUrl);
                    smtInsert.bindLong(5, appInfo.versionCode);
                    smtInsert.bindLong(6, appInfo.type);
                    if (TextUtils.isEmpty(appInfo.downloadUrl)) {
                        smtInsert.bindNull(7);
                    } else {
                        smtInsert.bindString(7, appInfo.downloadUrl);
                    }
                    smtInsert.bindLong(8, appInfo.ssoEnable);
                    smtInsert.execute();
                    smtInsert.clearBindings();
                    Log.d("AppInfoDatabase", "Insert app result:" + appInfo.name);
                }
            }
            // keep badge and sort order of apps already known for this user
            String sqlCreate = "CREATE TABLE app_info_table_result AS "
                    + " SELECT a._id, a.name, a.package_name, a.icon_url, a.version, b.badge, a.type, a.download_url, a.sso_enable, b.sort_order, " + DatabaseUtils.sqlEscapeString(getLastLoggedUser()) + " AS user_name"
                    + " FROM app_info_table_tmp AS a LEFT JOIN app_info_table AS b ON a._id=b._id  AND b.user_name = " + DatabaseUtils.sqlEscapeString(getLastLoggedUser());
            // The selected columns follow the order of app_info_table, which the later INSERT ...
            // SELECT * depends on. The LEFT JOIN keeps every incoming row, and an id unknown for
            // this user gets NULL badge and sort_order. The user name is escaped as a SQL literal
            // because it is concatenated into the statement.
            database.execSQL(sqlCreate);
            // The maximum is read from the old rows before they are deleted, so new apps sort
            // after all existing ones.
            int maxSortOrder = 0;
            Cursor orderCursor = database.query("app_info_table",
                    new String[]{
                            "MAX(sort_order)"
                    },
                    "user_name=?",
                    new String[]{getLastLoggedUser()},
                    null,
                    null,
                    null);
            if (orderCursor != null) {
                if (orderCursor.moveToFirst()) {
                    maxSortOrder = orderCursor.getInt(0);
                }
                orderCursor.close();
            }
            // new apps are placed after the existing ones
            String rewriteOrder = "UPDATE app_info_table_result SET sort_order=_id + " + maxSortOrder + " WHERE sort_order=0 OR sort_order IS NULL ";
            // Example: with a maximum of 12, a new row with _id 7 gets order 19. A row with a NULL
            // _id keeps a NULL order, because the sum is NULL.
            database.execSQL(rewriteOrder);
            database.execSQL("DROP TABLE IF EXISTS app_info_table_tmp");
            // Only the current user's old rows are removed. The insert that follows copies the
            // whole result table, which holds only this user's rows.
            database.delete("app_info_table", "user_name =? ", new String[]{getLastLoggedUser()});
            database.execSQL("INSERT INTO app_info_table SELECT * FROM app_info_table_result");
            // Both scratch tables are dropped before commit. On failure, the rollback undoes their
            // creation as well.
            database.execSQL("DROP TABLE IF EXISTS app_info_table_result");
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("AppInfoDatabase", "exception in build APP info", ex);
        } finally {
            if (smtInsert != null) {
                smtInsert.close();
            }
            database.endTransaction();
        }
    }

    /**
     * Names starting with "com.lotus.sync.traveler:" count as present without any query.
     * Otherwise, any row of the current user with exactly that package name, of any type, counts.
     * Errors while reading the cursor yield false.
     */
    public synchronized boolean containsPackage(String packageName) {
        if (!TextUtils.isEmpty(packageName) && packageName.startsWith("com.lotus.sync.traveler:")) {
            return true;
        }
        Cursor cursor = queryByPackage(packageName);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns an open cursor of the user's type 0 rows in ascending sort_order, which the caller
     * owns and must close. Adapter positions follow this order.
     */
    public synchronized Cursor getVisibleApps() {
        return database.query("app_info_table", null, "user_name =? AND (type = 0) ",
                new String[]{getLastLoggedUser()}, null, null, "sort_order ASC ");
    }

    /**
     * Counts the user's type 0 rows whose package name starts with the given name plus ":" and
     * returns true only for two or more. For example, "x:a" alone gives false, while "x:a" and
     * "x:b" give true. The name is used in a LIKE pattern, so "%" or "_" in it act as wildcards.
     */
    public synchronized boolean hasSubProcesses(String packageName) {
        boolean bHas = false;
        Cursor cursor = database.query("app_info_table",
                null,
                "type = 0 AND user_name =? AND package_name LIKE ? ",
                new String[]{
                        getLastLoggedUser(),
                        new StringBuilder().append(packageName).append(":%").toString()
                },
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.getCount() > 1) {
                bHas = true;
            }
            cursor.close();
        }
        return bHas;
    }

    /**
     * The caller must close the returned cursor.
     */
    public synchronized Cursor queryByPackage(String packageName) {
        return database.query(
                "app_info_table",
                null,
                "user_name =? AND package_name =? ",
                new String[]{getLastLoggedUser(), packageName}, null, null, null);
    }

    /**
     * Sets badge to 0 on every type 0 row of the current user.
     */
    public void resetBadges() {
        ContentValues values = new ContentValues();
        values.put("badge", 0);
        database.update("app_info_table", values, "type = 0 AND user_name = ? ",
                new String[]{getLastLoggedUser()});
    }

    /**
     * Removes all rows of the current user and leaves other users' rows in place.
     */
    public void clearUserApps() {
        database.delete("app_info_table", "user_name =? ", new String[]{getLastLoggedUser()});
    }

    /**
     * Returns false when no matching type 0 row exists. Otherwise it reads sso_enable from the
     * first match, where any nonzero value means enabled.
     */
    public boolean isSsoEnabled(String packageName) {
        boolean bEnable = false;
        Cursor cursor = database.query("app_info_table",
                new String[]{
                        "sso_enable"
                },
                "type = ? AND user_name = ? AND package_name = ? ",
                new String[]{
                        "0",
                        getLastLoggedUser(),
                        packageName
                },
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bEnable = cursor.getInt(0) != 0;
            }
            cursor.close();
        }
        return bEnable;
    }
}
