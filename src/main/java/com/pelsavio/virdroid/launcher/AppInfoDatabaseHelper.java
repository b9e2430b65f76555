/*
 * Opens app_info.db and keeps app_info_table in the shape AppInfoDatabase expects. On any version
 * change, up or down, it drops the table and creates it again, so all stored rows, badges and sort
 * orders are lost. onDowngrade simply reuses the upgrade path.
 */
package com.pelsavio.virdroid.launcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppInfoDatabaseHelper extends SQLiteOpenHelper {
    /**
     * There is no primary key or unique constraint, so duplicate _id values can be stored. Users
     * share the table and are told apart by user_name. The column order is relied on by the INSERT
     * ... SELECT * in replaceAppInfos.
     */
    private static final String CREATE_TABLE_APPS = "CREATE TABLE IF NOT EXISTS app_info_table(" + "_id INTEGER, " + "name TEXT, "
            + "package_name TEXT, " + "icon_url TEXT, " + "version INTEGER DEFAULT 0, " + "badge INTEGER DEFAULT 0, " + "type INTEGER DEFAULT 0, "
            + "download_url TEXT, " + "sso_enable INTEGER DEFAULT 0, " + "sort_order INTEGER DEFAULT 0, "
            + "user_name TEXT)";

    /**
     * Changing this number triggers the drop-and-recreate in onUpgrade or onDowngrade on the next
     * open.
     */
    private static final int VERSION = 9;

    public AppInfoDatabaseHelper(Context context) {
        super(context, "app_info.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL(CREATE_TABLE_APPS);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
        onUpgrade(db, oldVer, newVer);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS app_info_table");
            db.execSQL(CREATE_TABLE_APPS);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
