/*
 * Tracks local media waiting for upload, one row per file, keyed by an auto-incremented _id that
 * the other methods take as id. insert starts a row with an empty upload URL, zero retries and
 * media_id -1; the setters later store the serialized create request, upload URL, retry data and
 * the server media ID. getPendingMedia(db) lists only rows whose media_id is still -1, so
 * setMediaId takes a row out of that queue without deleting it. A null database makes each method
 * return 0 or null without touching SQLite.
 */
package com.brilemex.pictoreo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilemex.pictoreo.proto.Network;

public final class PendingMediaTable {

  public static final String TABLE_NAME = "pending_media";

  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_CREATE_MEDIA_REQUEST = "create_media_request";
  public static final String COLUMN_LOCAL_PATH = "local_path";
  public static final String COLUMN_UPLOAD_URL = "upload_url";
  public static final String COLUMN_RETRY_COUNT = "retry_count";
  public static final String COLUMN_LAST_RETRY_TS = "last_retry_ts";
  public static final String COLUMN_MEDIA_ID = "media_id";
  public static final String[] COLUMNS = {
      COLUMN_ID,
      COLUMN_CREATE_MEDIA_REQUEST,
      COLUMN_LOCAL_PATH,
      COLUMN_UPLOAD_URL,
      COLUMN_RETRY_COUNT,
      COLUMN_LAST_RETRY_TS,
      COLUMN_MEDIA_ID
  };

  public static final int COLUMN_ID_INDEX = 0;
  public static final int COLUMN_CREATE_MEDIA_REQUEST_INDEX = 1;
  public static final int COLUMN_LOCAL_PATH_INDEX = 2;
  public static final int COLUMN_UPLOAD_URL_INDEX = 3;
  public static final int COLUMN_RETRY_COUNT_INDEX = 4;
  /**
   * Declared out of order, but these match COLUMNS, where last_retry_ts sits at 5 and media_id at
   * 6.
   */
  public static final int COLUMN_MEDIA_ID_INDEX = 6;
  public static final int COLUMN_LAST_RETRY_TS_INDEX = 5;

  /**
   * AUTOINCREMENT starts IDs at 1 and never reuses a deleted row's ID, so the 0 returned for a
   * null db is never a real row ID.
   */
  public static final String CREATE =
      "CREATE TABLE " + TABLE_NAME + " (" +
          COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          COLUMN_CREATE_MEDIA_REQUEST + " BLOB," +
          COLUMN_LOCAL_PATH + " TEXT," +
          COLUMN_UPLOAD_URL + " TEXT," +
          COLUMN_RETRY_COUNT + " TINYINT," +
          COLUMN_LAST_RETRY_TS + " INTEGER," +
          COLUMN_MEDIA_ID + " INTEGER" +
          ");";

  /**
   * Returns the new _id, or -1 if SQLite's insert fails.
   */
  public static long insert(SQLiteDatabase db, String localVideoPath) {
    if (db == null) {
      return 0;
    }
    ContentValues values = new ContentValues();
    values.put(COLUMN_LOCAL_PATH, localVideoPath);
    values.put(COLUMN_UPLOAD_URL, "");
    values.put(COLUMN_RETRY_COUNT, 0);
    values.put(COLUMN_LAST_RETRY_TS, 0);
    // -1 keeps the row in the getPendingMedia(db) queue.
    values.put(COLUMN_MEDIA_ID, -1);
    return db.insert(TABLE_NAME, null, values);
  }

  public static long setCreateMediaRequest(SQLiteDatabase db, int id, Network.CreateMediaRequest mediaRequest) {
    if (db == null) {
      return 0;
    }

    ContentValues values = new ContentValues();
    // Stores the protobuf's serialized bytes as a BLOB; the result is the updated-row count.
    values.put(COLUMN_CREATE_MEDIA_REQUEST, mediaRequest.toByteArray());
    return db.update(TABLE_NAME, values, COLUMN_ID + " = ?",
        new String[]{String.valueOf(id)});
  }

  public static long updateRetryCount(SQLiteDatabase db, int id, int retryCount) {
    if (db == null) {
      return 0;
    }

    ContentValues values = new ContentValues();
    values.put(COLUMN_RETRY_COUNT, retryCount);
    // The retry time is stored in epoch milliseconds.
    values.put(COLUMN_LAST_RETRY_TS, System.currentTimeMillis());
    return db.update(TABLE_NAME, values, COLUMN_ID + " = ?",
        new String[]{String.valueOf(id)});
  }

  public static int setUploadUrl(SQLiteDatabase db, int id, String mediaUrl) {
    if (db == null) {
      return 0;
    }

    ContentValues values = new ContentValues();
    values.put(COLUMN_UPLOAD_URL, mediaUrl);

    return db.update(TABLE_NAME, values, COLUMN_ID + " = ?",
        new String[]{String.valueOf(id)});
  }

  public static int setMediaId(SQLiteDatabase db, int id, long mediaId) {
    if (db == null) {
      return 0;
    }

    ContentValues values = new ContentValues();
    values.put(COLUMN_MEDIA_ID, mediaId);

    return db.update(TABLE_NAME, values, COLUMN_ID + " = ?",
        new String[]{String.valueOf(id)});
  }

  /**
   * Returns null rather than an empty cursor when db is null, so callers must check before
   * iterating.
   */
  public static Cursor getPendingMedia(SQLiteDatabase db, String selection, String[] selectionArgs,
      String groupBy, String having, String orderBy, String limit) {
    return db == null ?
        null :
        db.query(true, TABLE_NAME, COLUMNS, selection, selectionArgs, groupBy,
            having, orderBy, limit);
  }

  public static Cursor getPendingMedia(SQLiteDatabase db) {
    // Oldest first by _id; == is SQLite's equality operator.
    return getPendingMedia(db, COLUMN_MEDIA_ID + " == -1", null, null, null, COLUMN_ID + " ASC", null);
  }

  public static Cursor getPendingMedia(SQLiteDatabase db, int id) {
    return getPendingMedia(db, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null, null);
  }

  public static int delete(SQLiteDatabase db, int id) {
    return db == null ?
        0 :
        db.delete(TABLE_NAME, COLUMN_ID + " = ?",
        new String[]{String.valueOf(id)});
  }
}
