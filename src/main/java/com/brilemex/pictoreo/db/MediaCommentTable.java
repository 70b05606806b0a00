/*
 * Caches media comments locally, one row per comment id, and converts between rows and
 * Network.MediaComment. The single-comment insert writes one row and notifies that media's
 * comments URI. The list insert writes all rows in one transaction, then notifies each distinct
 * media URI once. removeOrphanComments drops comments whose media is gone from the media table,
 * and updateCommentId replaces a comment's id within one media.
 */
package com.brilemex.pictoreo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilemex.pictoreo.Logger;
import com.brilemex.pictoreo.PictoreoApplication;
import com.brilemex.pictoreo.proto.Network;

import java.util.HashSet;
import java.util.List;

/**
 * The local db caching for media comments.
 */
public final class MediaCommentTable {
  public static final String TAG = "MediaCommentTable";
  public static final String TABLE_NAME = "media_comment";

  /**
   * Each _INDEX value must equal its column's position in COLUMNS, because commentFromCursor reads
   * by position from cursors that project COLUMNS.
   */
  public static final String COLUMN_ID = "_id";
  public static final int COLUMN_ID_INDEX = 0;
  public static final String COLUMN_MEDIA_ID = "media_id";
  public static final int COLUMN_MEDIA_ID_INDEX = 1;
  public static final String COLUMN_USER_ID = "user_id";
  public static final int COLUMN_USER_ID_INDEX = 2;
  public static final String COLUMN_COMMENT = "comment";
  public static final int COLUMN_COMMENT_INDEX = 3;
  public static final String COLUMN_CREATION_TIME = "creation_time";
  public static final int COLUMN_CREATION_TIME_INDEX = 4;

  public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " ("
      + COLUMN_ID + " INTEGER PRIMARY KEY,"
      + COLUMN_MEDIA_ID + " INTEGER,"
      + COLUMN_USER_ID + " INTEGER,"
      + COLUMN_COMMENT + " TEXT,"
      + COLUMN_CREATION_TIME + " INT);";

  public static final String[] COLUMNS = {
    COLUMN_ID,
    COLUMN_MEDIA_ID,
    COLUMN_USER_ID,
    COLUMN_COMMENT,
    COLUMN_CREATION_TIME,
  };

  /**
   * The cursor must already sit on a row from a query using COLUMNS. User id and creation time are
   * read as int, so larger stored values would not fit.
   */
  public static Network.MediaComment commentFromCursor(Cursor cursor) {
    return Network.MediaComment.newBuilder()
        .setId(cursor.getLong(MediaCommentTable.COLUMN_ID_INDEX))
        .setMediaId(cursor.getLong(MediaCommentTable.COLUMN_MEDIA_ID_INDEX))
        .setUserId(cursor.getInt(MediaCommentTable.COLUMN_USER_ID_INDEX))
        .setText(cursor.getString(MediaCommentTable.COLUMN_COMMENT_INDEX))
        .setCreationTime(cursor.getInt(MediaCommentTable.COLUMN_CREATION_TIME_INDEX))
        .build();    
  }

  public static long insert(SQLiteDatabase db, long id,
      long mediaId, int userId, String comment, int creationTime) {
    ContentValues values = new ContentValues();
    values.put(MediaCommentTable.COLUMN_ID, id);
    values.put(MediaCommentTable.COLUMN_MEDIA_ID, mediaId);
    values.put(MediaCommentTable.COLUMN_USER_ID, userId);
    values.put(MediaCommentTable.COLUMN_COMMENT, comment);
    values.put(MediaCommentTable.COLUMN_CREATION_TIME, creationTime);
    // The comment id is the primary key, so writing an already cached id replaces that row instead
    // of adding a duplicate.
    return db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public static long insert(SQLiteDatabase db, long mediaId, Network.MediaComment comment) {
    // The row's media_id comes from the mediaId argument, not from comment.getMediaId().
    return insert(db, comment.getId(), mediaId,
        comment.getUserId(), comment.getText(), comment.getCreationTime());
  }

  public static Cursor getComments(SQLiteDatabase db, String selection, String[] selectionArgs,
                                   String groupBy, String having, String orderBy, String limit) {
    return db.query(
        true,
        TABLE_NAME,
        MediaCommentTable.COLUMNS,
        selection,
        selectionArgs,
        groupBy,
        having,
        orderBy,
        limit);
  }

  public static Cursor getComments(SQLiteDatabase db, long mediaId) {
    // Comments come back oldest first. With creation times 30, 10 and 20, the order is 10, 20, 30.
    return getComments(db, MediaCommentTable.COLUMN_MEDIA_ID + " = ?",
                              new String[] { String.valueOf(mediaId) },
                              null, null, MediaCommentTable.COLUMN_CREATION_TIME + " ASC", null);
  }

  /**
   * This insert uses no explicit transaction, and it notifies the comments URI rather than the
   * media URI that the list insert uses.
   */
  public static void insert(Network.MediaComment comment) {
    SQLiteDatabase db = PictoreoApplication.getDb();
    MediaCommentTable.insert(db,
                             comment.getId(),
                             comment.getMediaId(),
                             comment.getUserId(),
                             comment.getText(),
                             comment.getCreationTime());

    Context context = PictoreoApplication.getContext();
    if (context != null) {
      // notify cursors of change
      context.getContentResolver().notifyChange(
          PictoreoProvider.getMediaCommentsUri(comment.getMediaId()), null);
    }
  }

  public static void insert(List<Network.MediaComment> comments) {
    final SQLiteDatabase db = PictoreoApplication.getDb();
    // The set collects each media id once. Three comments on media 7 and one on media 9 give two
    // notifications.
    HashSet<Long> changedMedias = new HashSet<Long>();

    db.beginTransaction();
    try {
      for (Network.MediaComment comment: comments) {
        MediaCommentTable.insert(db,
                                 comment.getId(),
                                 comment.getMediaId(),
                                 comment.getUserId(),
                                 comment.getText(),
                                 comment.getCreationTime());
        Logger.d(TAG, "Comment id " + comment.getId() + " for media id " + comment.getMediaId());
        changedMedias.add(comment.getMediaId());
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Logger.e(TAG, "Exception inserting medias", e);
    } finally {
      db.endTransaction();
    }

    Context context = PictoreoApplication.getContext();
    // Without a context, the rows are written but no observers are notified.
    if (context != null) {
      // notify cursors of change
      for (Long mediaId: changedMedias) {
        context.getContentResolver().notifyChange(PictoreoProvider.getMediaUri(mediaId), null);
      }
    }
  }

  public static void removeOrphanComments() {
    final SQLiteDatabase db = PictoreoApplication.getDb();
    // A comment is kept only if its media_id appears as an _id in the media table; an empty media
    // table clears every comment.
    db.execSQL("DELETE FROM " + TABLE_NAME +
        " WHERE " + COLUMN_MEDIA_ID + " NOT IN" +
        " (SELECT DISTINCT + _id FROM media)");
  }

  /**
   * Only a row matching both the old id and the media id changes, and the method returns how many
   * rows changed, or 0 when none match. update() uses no conflict strategy, so if newCommentId
   * already exists the primary key constraint makes it throw.
   */
  public static int updateCommentId(long mediaId, long oldCommentId, long newCommentId) {
    final SQLiteDatabase db = PictoreoApplication.getDb();
    ContentValues values = new ContentValues();
    values.put(MediaCommentTable.COLUMN_ID, newCommentId);
    return db.update(MediaCommentTable.TABLE_NAME, values,
        MediaCommentTable.COLUMN_ID + " = ? AND " +
        MediaCommentTable.COLUMN_MEDIA_ID + " = ?",
        new String[] {
          String.valueOf(oldCommentId),
          String.valueOf(mediaId)
        });
  }
}
