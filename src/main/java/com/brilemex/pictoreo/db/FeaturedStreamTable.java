/*
 * Backs the featured stream feed with a table holding one media_id primary key column. Each method
 * forwards TABLE_NAME to the matching FeedTable helper. insert uses the database the caller passes
 * in, while clear, deleteMedia and getMedias use the application database. getMedias returns media
 * rows joined on media._id.
 */
package com.brilemex.pictoreo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class FeaturedStreamTable extends FeedTable {
  public static final String TAG = "FeaturedStreamTable";
  public static final String TABLE_NAME = "featured_stream";
  public static final String CREATE = "CREATE TABLE " + TABLE_NAME
      + " (media_id INTEGER PRIMARY KEY);";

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
