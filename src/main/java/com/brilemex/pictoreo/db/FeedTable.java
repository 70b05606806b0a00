package com.brilemex.pictoreo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilemex.pictoreo.Logger;
import com.brilemex.pictoreo.PictoreoApplication;

/**
 * A generic table used for various feeds which have a single media id column as a primary key.
 *
 */
public abstract class FeedTable {
  /**
   * Shared helpers for feed tables whose only column is media_id; the table name is passed in by
   * the subclass.
   */
  public static final String TAG = "BaseFeedTable";

  public static final String COLUMN_MEDIA_ID = "media_id";
  public static final int COLUMN_MEDIA_ID_INDEX = 0;
  public static final String[] COLUMNS = {
    COLUMN_MEDIA_ID
  };

  /**
   * Plain insert with no conflict handling, so a duplicate media_id makes SQLite reject the row;
   * db.insert returns -1 in that case.
   */
  public static long insert(SQLiteDatabase db, String table, long mediaId) {
    ContentValues values = new ContentValues();
    values.put(COLUMN_MEDIA_ID, mediaId);
    Logger.d(TAG, "Inserting media " + mediaId + " to " + table);
    return db.insert(table, null, values);
  }

  /**
   * Returns how many rows were deleted.
   */
  public static int clear(String table) {
    SQLiteDatabase db = PictoreoApplication.getDb();
    return db.delete(table, null, null);
  }

  public static int deleteMedia(String table, long mediaId) {
    SQLiteDatabase db = PictoreoApplication.getDb();
    return db.delete(
        table,
        FeedTable.COLUMN_MEDIA_ID + " = ?",
        new String[] {
          String.valueOf(mediaId)
        });
  }

  public static Cursor getMedias(String table, String orderBy) {
    // The feed table is joined with the media table through the WHERE clause
    SQLiteDatabase db = PictoreoApplication.getDb();
    // Distinct join on the feed media_id against media._id; feed rows with no matching media row
    // are dropped. The result has the media columns only.
    return db.query(
        true,  // distinct
        table + ",media",  // for these tables
        MediaTable.COLUMNS,  // columns
        table + "." + COLUMN_MEDIA_ID + " = media._id",  // filter by
        null,  // filter arguments
        null,  // grouping
        null,  // having
        orderBy, // sort order
        null);  // limit
  }
}
