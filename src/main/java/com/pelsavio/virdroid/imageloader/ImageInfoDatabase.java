package com.pelsavio.virdroid.imageloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton over one writable connection to image_info.db. All access is synchronized on the
 * instance.
 */
public class ImageInfoDatabase {

    private static ImageInfoDatabase instance = null;
    private SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    private ImageInfoDatabase(Context context) {
        dbHelper = new ImageInfoDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    protected static synchronized ImageInfoDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ImageInfoDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Updates every row with this file_name when hasFileRecord reports a record, otherwise inserts
     * a new row.
     */
    protected synchronized void saveImageInfo(
            String key, String url, String fileName, String filePath) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("image_url", url);
        values.put("file_name", fileName);
        values.put("file_path", filePath);
        if (hasFileRecord(fileName)) {
            database.update("image_info_table", values, "file_name=?", new String[] { fileName });
        } else {
            database.insert("image_info_table", null, values);
        }

    }

    protected synchronized boolean hasFileRecord(String fileName) {
        Cursor cursor = database.query("image_info_table", null, "file_name=?", new String[] { fileName },
                null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) { cursor.close(); }
        }

        return false;
    }

    /**
     * Returns all columns of matching rows; the caller owns the cursor and must close it.
     */
    protected synchronized Cursor queryByKey(String key) {
        return database.query("image_info_table", null, "key=?", new String[] { key },
                null, null, null);
    }

}
