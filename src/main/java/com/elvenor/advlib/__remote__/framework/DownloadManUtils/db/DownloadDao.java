/*
 * A SQLite store of download jobs with one process-wide instance from getInstance. Rows are keyed
 * by downloadUrl: queryByDownloadUrl reads one row into a DownloadEntity, insertOrReplace writes a
 * whole row, and updateStatus changes only the status of an existing row.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;

/**
 * The download table: one row a download URL.
 */
public class DownloadDao extends SQLiteOpenHelper {
    private static final String TABLE = "download";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DownloadDao sInstance;

    private DownloadDao(Context context) {
        // The schema version is 1 and onUpgrade is empty, so a version raise would leave the old
        // table untouched.
        super(context, "advlib_download.db", null, 1);
    }

    public static DownloadDao getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DownloadDao.class) {
                if (sInstance == null) {
                    // The application context keeps the singleton from holding an activity; the
                    // first caller's context is the one kept.
                    sInstance = new DownloadDao(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows at most one row per URL, which is what lets CONFLICT_REPLACE
        // overwrite.
        db.execSQL("CREATE TABLE " + TABLE + " (downloadUrl TEXT PRIMARY KEY, status INTEGER, "
                + "storagePath TEXT, fileName TEXT, md5 TEXT, packageName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return the job kept for url, or null when there is none
     */
    public DownloadEntity queryByDownloadUrl(String url) {
        Cursor cursor = getReadableDatabase().query(TABLE, null, "downloadUrl = ?", new String[]{url}, null, null, null);
        try {
            // No matching row gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            DownloadEntity entity = new DownloadEntity();
            entity.downloadUrl = url;
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent.
            entity.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            entity.storagePath = cursor.getString(cursor.getColumnIndexOrThrow("storagePath"));
            entity.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
            entity.md5 = cursor.getString(cursor.getColumnIndexOrThrow("md5"));
            entity.packageName = cursor.getString(cursor.getColumnIndexOrThrow("packageName"));
            return entity;
        } finally {
            // Closes the cursor on both return paths and when reading throws.
            cursor.close();
        }
    }

    public void insertOrReplace(DownloadEntity entity) {
        ContentValues values = new ContentValues();
        values.put("downloadUrl", entity.downloadUrl);
        values.put("status", entity.status);
        values.put("storagePath", entity.storagePath);
        values.put("fileName", entity.fileName);
        values.put("md5", entity.md5);
        values.put("packageName", entity.packageName);
        // REPLACE deletes the old row for the same URL and inserts this one, so fields left null
        // on entity become null in the table.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateStatus(String url, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // An unknown URL matches no row, so nothing changes and no row is added.
        getWritableDatabase().update(TABLE, values, "downloadUrl = ?", new String[]{url});
    }
}
