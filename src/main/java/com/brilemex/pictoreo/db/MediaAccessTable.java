/*
 * Tracks, for each media file path, the time it was last used, with one row per path because the
 * path is the primary key. insert replaces any row already stored for the path.
 * getOlderMediaAccess and deleteOlderMedia use the same "last_used below cutoff" filter, so
 * passing one cutoff to both lists the stale paths and then removes exactly those rows.
 */
package com.brilemex.pictoreo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilemex.pictoreo.Logger;
import com.brilemex.pictoreo.PictoreoApplication;

/**
 * The local db table recording when media files were last used.
 */
public final class MediaAccessTable {
  public static final String TAG = "MediaAccessTable";
  public static final String TABLE_NAME = "media_access";

  public static final String COLUMN_MEDIA_PATH = "media_path";
  public static final int COLUMN_MEDIA_PATH_INDEX = 0;
  public static final String COLUMN_LAST_USED = "last_used";
  public static final int COLUMN_LAST_USED_INDEX = 1;

  public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " ("
      + COLUMN_MEDIA_PATH + " TEXT PRIMARY KEY,"
      + COLUMN_LAST_USED + " INTEGER);";

  public static final String[] COLUMNS = {
    COLUMN_MEDIA_PATH,
    COLUMN_LAST_USED,
  };

  public static long insert(String path, long lastUsed) {
    try {
      SQLiteDatabase db = PictoreoApplication.getDb();
      
      ContentValues values = new ContentValues();
      values.put(COLUMN_MEDIA_PATH, path);
      values.put(COLUMN_LAST_USED, lastUsed);
      
      // Replacing on conflict makes this an upsert: insert("a", 100) followed by insert("a", 200)
      // leaves a single row holding 200.
      return db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (Exception e) {
      // Any failure, including getting the database, is logged at debug level, and the method then
      // returns 0 instead of a row id.
      Logger.d(TAG, "Exception writting to " + TABLE_NAME, e);
    }
    return 0;
  }

  public static Cursor getMediaAccess(String selection,
                                      String[] selectionArgs,
                                      String groupBy,
                                      String having,
                                      String orderBy,
                                      String limit) {
    SQLiteDatabase db = PictoreoApplication.getDb();
    return db.query(
        TABLE_NAME,
        COLUMNS,
        selection,
        selectionArgs,
        groupBy,
        having,
        orderBy,
        limit);    
  }

  public static Cursor getOlderMediaAccess(long lastAccessedBefore) {
    // The comparison is strict, so a row used exactly at the cutoff is kept. The string argument
    // is compared numerically because of the column's INTEGER affinity.
    return getMediaAccess(COLUMN_LAST_USED + " < ?",
                          new String[] { String.valueOf(lastAccessedBefore) },
                          null, null, null, null);
  }
  
  public static int deleteOlderMedia(long lastAccessedBefore) {
    SQLiteDatabase db = PictoreoApplication.getDb();
    return db.delete(TABLE_NAME,
                     COLUMN_LAST_USED + " < ?",
                     new String[] { String.valueOf(lastAccessedBefore) });
  }

}
