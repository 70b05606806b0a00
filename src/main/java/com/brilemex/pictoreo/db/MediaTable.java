/*
 * Maps media records between SQLite rows and the Network.Media protobuf. insert flattens each
 * field into ContentValues, storing enums by their protobuf numbers and the shared-by user list as
 * a semicolon-packed string, then updates the row with that _id or inserts it if none matched.
 * getMediaFromCursor reverses the mapping by reading columns at fixed positions, so every query
 * here projects COLUMNS. The list insert, removeMedia, getUserMedias and updateLiked use the
 * app-wide database from PictoreoApplication, and the list insert also notifies observers of the
 * medias URI.
 */
package com.brilemex.pictoreo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilemex.pictoreo.Logger;
import com.brilemex.pictoreo.PictoreoApplication;
import com.brilemex.pictoreo.proto.Network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaTable {

  public static final String TAG = "MediaTable";

  public static final String TABLE_NAME = "media";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_OWNER_ID = "owner_id";
  public static final String COLUMN_URI = "uri";
  public static final String COLUMN_TYPE = "type";
  public static final String COLUMN_DESCRIPTION = "description";
  public static final String COLUMN_LOCATION = "location";
  public static final String COLUMN_FILTER_TYPE = "filter_type";
  public static final String COLUMN_PLAYBACK_SPEED = "playback_speed";
  public static final String COLUMN_PLAYBACK_MODE = "playback_mode";
  public static final String COLUMN_COMMENT_COUNT = "comment_count";
  public static final String COLUMN_LIKED = "liked";
  public static final String COLUMN_LIKE_COUNT = "like_count";
  public static final String COLUMN_SEEN_COUNT = "seen_count";
  public static final String COLUMN_LIKED_USER_IDS = "liked_user_ids";
  public static final String COLUMN_CREATION_TIME = "creation_time";
  public static final String COLUMN_WIDTH = "width";
  public static final String COLUMN_HEIGHT = "height";
  public static final String COLUMN_SHARE_URL = "share_url";
  public static final String COLUMN_SCORE = "feature_score";
  public static final String COLUMN_STABILIZATION_OFF = "stabilization_off";
  public static final String COLUMN_STREAM_CREATION_TIME = "stream_creation_time";
  public static final String COLUMN_PRIVATE = "private";
  /**
   * Projection for every query in this class; each entry's position must equal its *_INDEX
   * constant below, because getMediaFromCursor reads by position, not by name.
   */
  public static final String[] COLUMNS = {
      COLUMN_ID,
      COLUMN_OWNER_ID,
      COLUMN_URI,
      COLUMN_TYPE,
      COLUMN_DESCRIPTION,
      COLUMN_LOCATION,
      COLUMN_FILTER_TYPE,
      COLUMN_PLAYBACK_SPEED,
      COLUMN_PLAYBACK_MODE,
      COLUMN_COMMENT_COUNT,
      COLUMN_LIKED,
      COLUMN_LIKE_COUNT,
      COLUMN_SEEN_COUNT,
      COLUMN_LIKED_USER_IDS,
      COLUMN_CREATION_TIME,
      COLUMN_WIDTH,
      COLUMN_HEIGHT,
      COLUMN_SHARE_URL,
      COLUMN_SCORE,
      COLUMN_STABILIZATION_OFF,
      COLUMN_STREAM_CREATION_TIME,
      COLUMN_PRIVATE,
  };

  /**
   * Positions into COLUMNS, e.g. COLUMNS[13] is liked_user_ids; a new column must be appended to
   * COLUMNS and CREATE and given index 22.
   */
  public static final int COLUMN_ID_INDEX = 0;
  public static final int COLUMN_OWNER_ID_INDEX = 1;
  public static final int COLUMN_URI_INDEX = 2;
  public static final int COLUMN_TYPE_INDEX = 3;
  public static final int COLUMN_DESCRIPTION_INDEX = 4;
  public static final int COLUMN_LOCATION_INDEX = 5;
  public static final int COLUMN_FILTER_TYPE_INDEX = 6;
  public static final int COLUMN_PLAYBACK_SPEED_INDEX = 7;
  public static final int COLUMN_PLAYBACK_MODE_INDEX = 8;
  public static final int COLUMN_COMMENT_COUNT_INDEX = 9;
  public static final int COLUMN_LIKED_INDEX = 10;
  public static final int COLUMN_LIKE_COUNT_INDEX = 11;
  public static final int COLUMN_SEEN_COUNT_INDEX = 12;
  public static final int COLUMN_LIKED_USER_IDS_INDEX = 13;
  public static final int COLUMN_CREATION_TIME_INDEX = 14;
  public static final int COLUMN_WIDTH_INDEX = 15;
  public static final int COLUMN_HEIGHT_INDEX = 16;
  public static final int COLUMN_SHARE_URL_INDEX = 17;
  public static final int COLUMN_SCORE_INDEX = 18;
  public static final int COLUMN_STABILIZATION_OFF_INDEX = 19;
  public static final int COLUMN_STREAM_CREATION_TIME_INDEX = 20;
  public static final int COLUMN_PRIVATE_INDEX = 21;

  /**
   * _id is INTEGER PRIMARY KEY, so it aliases SQLite's rowid and holds the media ID passed to
   * insert. TINYINT and INT both get INTEGER affinity in SQLite, and booleans are stored as 1 or
   * 0.
   */
  public static final String CREATE =
      "CREATE TABLE " + TABLE_NAME + " (" +
          COLUMN_ID + " INTEGER PRIMARY KEY," +
          COLUMN_OWNER_ID + " INTEGER," +
          COLUMN_URI + " TEXT," +
          COLUMN_TYPE + " TINYINT," +
          COLUMN_DESCRIPTION + " TEXT," +
          COLUMN_LOCATION + " TEXT," +
          COLUMN_FILTER_TYPE + " TINYINT," +
          COLUMN_PLAYBACK_SPEED + " TINYINT," +
          COLUMN_PLAYBACK_MODE + " TINYINT," +
          COLUMN_COMMENT_COUNT + " INT," +
          COLUMN_LIKED + " TINYINT," +
          COLUMN_LIKE_COUNT + " INT," +
          COLUMN_SEEN_COUNT + " INT," +
          COLUMN_LIKED_USER_IDS + " TEXT," +
          COLUMN_CREATION_TIME + " INT," +
          COLUMN_WIDTH + " INT," +
          COLUMN_HEIGHT + " INT," +
          COLUMN_SHARE_URL + " TEXT," +
          COLUMN_SCORE + " INT," +
          COLUMN_STABILIZATION_OFF + " TINYINT," +
          COLUMN_STREAM_CREATION_TIME + " INT," +
          COLUMN_PRIVATE + " TINYINT" +
          ");";

  /**
   * Reads the cursor's current row, which must come from a COLUMNS projection; integer columns go
   * back through each enum's valueOf(int), mirroring the getNumber() values insert writes, and 0/1
   * columns become booleans via != 0.
   */
  public static Network.Media getMediaFromCursor(Cursor cursor) {
    Network.Media.Builder mediaBuilder = Network.Media.newBuilder()
        .setId(cursor.getLong(COLUMN_ID_INDEX))
        .setOwnerUserId(cursor.getInt(COLUMN_OWNER_ID_INDEX))
        .setUrl(cursor.getString(COLUMN_URI_INDEX))
        .setType(Network.MediaType.valueOf(cursor.getInt(COLUMN_TYPE_INDEX)))
        .setDescription(cursor.getString(COLUMN_DESCRIPTION_INDEX))
        .setFilterType(Network.FilterType.valueOf(cursor.getInt(COLUMN_FILTER_TYPE_INDEX)))
        .setSpeed(Network.PlaybackSpeed.valueOf(cursor.getInt(COLUMN_PLAYBACK_SPEED_INDEX)))
        .setMode(Network.PlaybackMode.valueOf(cursor.getInt(COLUMN_PLAYBACK_MODE_INDEX)))
        .setCommentTotal(cursor.getInt(COLUMN_COMMENT_COUNT_INDEX))
        .setLiked(cursor.getInt(COLUMN_LIKED_INDEX) != 0)
        .setLikeTotal(cursor.getInt(COLUMN_LIKE_COUNT_INDEX))
        .setSeenTotal(cursor.getInt(COLUMN_SEEN_COUNT_INDEX))
        .addAllSharedByUserId(unpackUserIds(cursor.getString(COLUMN_LIKED_USER_IDS_INDEX)))
        .setCreationTime(cursor.getInt(COLUMN_CREATION_TIME_INDEX))
        .setWidth(cursor.getInt(COLUMN_WIDTH_INDEX))
        .setHeight(cursor.getInt(COLUMN_HEIGHT_INDEX))
        .setShareUrl(cursor.getString(COLUMN_SHARE_URL_INDEX))
        .setScore(cursor.getInt(COLUMN_SCORE_INDEX))
        .setStabilizationOff(cursor.getInt(COLUMN_STABILIZATION_OFF_INDEX) != 0)
        .setStreamCreationTime(cursor.getInt(COLUMN_STREAM_CREATION_TIME_INDEX))
        .setPrivateMedia(cursor.getInt(COLUMN_PRIVATE_INDEX) != 0)
        ;

    return mediaBuilder.build();
  }

  /**
   * Puts a semicolon after every ID: [3, 17] becomes "3;17;". A null or empty list gives "", which
   * unpackUserIds turns back into an empty list.
   */
  public static String packUserIds(List<Integer> userIds) {
    StringBuilder userIdsBuilder = new StringBuilder();
    if (userIds != null) {
      for (Integer userId : userIds) {
        userIdsBuilder.append(userId).append(";");
      }
    }
    return userIdsBuilder.toString();
  }

  /**
   * Null or "" returns the immutable Collections.emptyList(), so callers may only add to the
   * result when the input was non-empty.
   */
  public static List<Integer> unpackUserIds(String packed) {
    if (packed == null || packed.length() == 0) {
      return Collections.emptyList();
    }

    // String.split drops trailing empty strings, so "3;17;" yields just "3" and "17"; empty tokens
    // from doubled semicolons are skipped below.
    String[] splitIds = packed.split(";");
    List<Integer> userIds = new ArrayList<Integer>(splitIds.length);
    for (String userId : splitIds) {
      if (userId.length() == 0) {
        continue;
      }
      // A token that fails to parse is logged and skipped instead of ending the loop: "3;x;17;"
      // yields [3, 17].
      try {
        userIds.add(Integer.parseInt(userId));
      } catch (Exception e) {
        Logger.e(TAG, "Error unpacking " + userId, e);
      }
    }
    return userIds;
  }

  /**
   * Upserts one row keyed by id; the enum arguments must be non-null since getNumber() is called
   * on each. Returns the updated-row count (1, as _id is the primary key) when the row existed,
   * otherwise SQLiteDatabase.insert's new rowid, which equals id on success and is -1 on failure.
   */
  public static long insert(SQLiteDatabase db, long id, int ownerUserId, String url,
      Network.MediaType type, String description, String location, Network.FilterType filterType,
      Network.PlaybackSpeed speed, Network.PlaybackMode mode, int commentCount, boolean liked, int likeCount,
      int seenCount, List<Integer> sharedByUserIds, int creationTime, int width, int height,
      String shareUrl, int score, boolean stabilizationOff,
      int streamCreationTime, boolean isPrivate) {

    ContentValues insertValues = new ContentValues();
    insertValues.put(COLUMN_ID, id);
    insertValues.put(COLUMN_OWNER_ID, ownerUserId);
    insertValues.put(COLUMN_URI, url);
    insertValues.put(COLUMN_TYPE, type.getNumber());
    insertValues.put(COLUMN_DESCRIPTION, description);
    insertValues.put(COLUMN_LOCATION, location);
    insertValues.put(COLUMN_FILTER_TYPE, filterType.getNumber());
    insertValues.put(COLUMN_PLAYBACK_SPEED, speed.getNumber());
    insertValues.put(COLUMN_PLAYBACK_MODE, mode.getNumber());
    insertValues.put(COLUMN_COMMENT_COUNT, commentCount);
    insertValues.put(COLUMN_LIKED, liked);
    insertValues.put(COLUMN_LIKE_COUNT, likeCount);
    insertValues.put(COLUMN_SEEN_COUNT, seenCount);
    insertValues.put(COLUMN_LIKED_USER_IDS, packUserIds(sharedByUserIds));
    insertValues.put(COLUMN_CREATION_TIME, creationTime);
    insertValues.put(COLUMN_WIDTH, width);
    insertValues.put(COLUMN_HEIGHT, height);
    insertValues.put(COLUMN_SHARE_URL, shareUrl);
    // A score of 0 or less is left out: an update keeps the stored score, and a new row gets NULL.
    if (score > 0) {
      insertValues.put(COLUMN_SCORE, score);
    }
    insertValues.put(COLUMN_STABILIZATION_OFF, stabilizationOff);
    // Same rule as score for a non-positive stream creation time.
    if (streamCreationTime > 0) {
      insertValues.put(COLUMN_STREAM_CREATION_TIME, streamCreationTime);
    }
    insertValues.put(COLUMN_PRIVATE, isPrivate);
    // Update an existing row first; insert only when none matched.
    int rowsAffected = db.update(
        TABLE_NAME,
        insertValues,
        COLUMN_ID + " = ?",
        new String[]{String.valueOf(id)});
    // No row had this _id, so the same values are inserted with id becoming the rowid.
    if (rowsAffected == 0) {
      return db.insert(TABLE_NAME, null, insertValues);
    }
    return rowsAffected;
  }

  /**
   * Upserts the whole list in one transaction. An exception is logged and swallowed;
   * setTransactionSuccessful is then skipped, so endTransaction rolls back every row of the batch,
   * not only the failing one.
   */
  public static void insert(List<Network.Media> media) {
    SQLiteDatabase db = PictoreoApplication.getDb();
    db.beginTransaction();
    try {
      for (Network.Media m : media) {
        // %f prints six decimals, so latitude 1.5 and longitude -2.25 become "1.500000,-2.250000",
        // with the decimal separator of the default locale.
        String location = String.format("%f,%f", m.getLocation().getLatitude(),
            m.getLocation().getLongitude());
        insert(db, m.getId(), m.getOwnerUserId(), m.getUrl(), m.getType(), m.getDescription(),
            location, m.getFilterType(), m.getSpeed(), m.getMode(), m.getCommentTotal(),
            m.getLiked(), m.getLikeTotal(), m.getSeenTotal(), m.getSharedByUserIdList(),
            m.getCreationTime(), m.getWidth(), m.getHeight(), m.getShareUrl(),
            m.getScore(), m.getStabilizationOff(), m.getStreamCreationTime(),
            m.getPrivateMedia());

        Logger.d(TAG, "Inserting media: " + m.getId() + " - " + m.getShareUrl() + " - " + m.getUrl()
            + " (" + m.getWidth() + "," + m.getHeight() + ") shared by count"
            + " " + m.getSharedByUserIdCount());
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Logger.e(TAG, "Exception inserting medias", e);
    } finally {
      db.endTransaction();
    }

    // Runs after the transaction ends whether or not it committed; nothing is sent when there is
    // no application context.
    Context context = PictoreoApplication.getContext();
    if (context != null) {
      context.getContentResolver().notifyChange(PictoreoProvider.getMediasUri(), null);
    }
  }

  /**
   * Deletes the media row, then drops the ID from the personal and featured stream tables and asks
   * MediaCommentTable to remove orphan comments. These calls run even when no media row matched,
   * outside any transaction, and the result counts media rows only.
   */
  public static int removeMedia(long mediaId) {
    SQLiteDatabase db = PictoreoApplication.getDb();
    int rowsAffected = db.delete(TABLE_NAME, COLUMN_ID + " = ?",
        new String[]{String.valueOf(mediaId)});

    PersonalStreamTable.deleteMedia(mediaId);
    FeaturedStreamTable.deleteMedia(mediaId);
    MediaCommentTable.removeOrphanComments();

    return rowsAffected;
  }

  /**
   * Hands the caller's clauses to a DISTINCT query over COLUMNS, so the cursor suits
   * getMediaFromCursor; the caller must close it.
   */
  public static Cursor getMedias(SQLiteDatabase db, String selection, String[] selectionArgs,
      String groupBy, String having, String orderBy, String limit) {
    return db.query(true, TABLE_NAME, COLUMNS, selection, selectionArgs, groupBy,
        having, orderBy, limit);
  }


  /**
   * A null id is bound as the text "null" by String.valueOf.
   */
  public static Cursor getUserMedias(Integer id, String orderBy) {
    SQLiteDatabase db = PictoreoApplication.getDb();
    return db.query(true, TABLE_NAME, COLUMNS, COLUMN_OWNER_ID + " = ?",
        new String[]{String.valueOf(id)}, null, null,
        orderBy, null);
  }

  /**
   * Selects by primary key, so the cursor holds zero or one row.
   */
  public static Cursor getMedia(SQLiteDatabase db, long id) {
    return db.query(TABLE_NAME, COLUMNS, COLUMN_ID + " = ?",
        new String[]{String.valueOf(id)}, null, null, null, null);
  }

  /**
   * Changes only the liked flag and like count; returns 0 when no row has this ID, and notifies no
   * observers.
   */
  public static int updateLiked(long mediaId, boolean liked, int likeCount) {
    SQLiteDatabase db = PictoreoApplication.getDb();
    ContentValues likeUpdate = new ContentValues();
    likeUpdate.put(COLUMN_LIKED, liked);
    likeUpdate.put(COLUMN_LIKE_COUNT, likeCount);

    return db.update(TABLE_NAME, likeUpdate,
        COLUMN_ID + " = ?", new String[]{ String.valueOf(mediaId) });
  }
}
