package com.pelsavio.virdroid.imageloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema version 1. Neither key nor file_name is unique, so several rows may share a value.
 */
public class ImageInfoDbHelper extends SQLiteOpenHelper {

    public ImageInfoDbHelper(Context context) {
        // Changing the version from 1 triggers onUpgrade or onDowngrade, which discard every
        // stored image record.
        super(context, "image_info.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS image_info_table"
                    + "(_id INTEGER PRIMARY KEY, key TEXT, file_name TEXT, file_path TEXT, image_url TEXT "
                    + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db != null) {
            db.beginTransaction();
            try {
                // Drop and recreate run in one transaction. On an exception nothing is committed,
                // the error is only logged, and the old table stays.
                db.execSQL("DROP TABLE IF EXISTS image_info_table");
                db.execSQL("CREATE TABLE IF NOT EXISTS image_info_table"
                        + "(_id INTEGER PRIMARY KEY, key TEXT, file_name TEXT, file_path TEXT, image_url TEXT "
                        + ")");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overridden because SQLiteOpenHelper's default onDowngrade throws. Here a downgrade
        // rebuilds the table just like an upgrade.
        if (db != null) {
            db.beginTransaction();
            try {
                db.execSQL("DROP TABLE IF EXISTS image_info_table");
                db.execSQL("CREATE TABLE IF NOT EXISTS image_info_table"
                        + "(_id INTEGER PRIMARY KEY, key TEXT, file_name TEXT, file_path TEXT, image_url TEXT "
                        + ")");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

}
