/*
 * Keeps the set of media IDs in the personal stream; each method passes TABLE_NAME to FeedTable's
 * method of the same name.
 */
package com.brilemex.pictoreo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class PersonalStreamTable extends FeedTable {
  public static final String TAG = "PersonalStreamTable";

  public static final String TABLE_NAME = "personal_stream";
  /**
   * With media_id as primary key, a media ID appears at most once.
   */
  public static final String CREATE =
      "CREATE TABLE " + TABLE_NAME + " (" +
          "media_id INTEGER PRIMARY KEY" +
          ");";

  public static long insert(SQLiteDatabase db, long mediaId) {
    return FeedTable.insert(db, TABLE_NAME, mediaId);
  }

  public static int clear() {
    return FeedTable.clear(TABLE_NAME);
  }

  public static int deleteMedia(long mediaId) {
    return FeedTable.deleteMedia(TABLE_NAME, mediaId);
  }

  public static Cursor getMedias(String orderBy) {
    return FeedTable.getMedias(TABLE_NAME, orderBy);
  }
}
