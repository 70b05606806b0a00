/*
 * Defines the user_table schema and helpers that read and write it. Single and bulk inserts
 * replace any row with the same _id and then send a change notification on the matching provider
 * URI. The counter and field updates change one row in place. Reads return cursors over COLUMNS,
 * which PictoreoProvider's USERS and USER_ID queries hand to observers, or a single username.
 * Helpers without a db parameter use the shared database from PictoreoApplication.
 */
package com.brilemex.pictoreo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilemex.pictoreo.Logger;
import com.brilemex.pictoreo.PictoreoApplication;
import com.brilemex.pictoreo.model.Users;
import com.brilemex.pictoreo.proto.Network;

import java.util.List;

public final class UserTable {

    public static final String TAG = "UserTable";

    public static final String TABLE_NAME = "user_table";

    /**
     * Because _id is INTEGER PRIMARY KEY, it is the SQLite rowid, and the value given on insert
     * becomes the row's key; followed_by_me holds 0 or 1.
     */
    public static final String CREATE = "CREATE TABLE " +
            TABLE_NAME +
            " (_id INTEGER PRIMARY KEY," +
            "username TEXT," +
            "email TEXT," +
            "avatar_url TEXT," +
            "followed_by_me TINYINT," +
            "media_count INTEGER," +
            "followers_count INTEGER," +
            "following_count INTEGER);";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_AVATAR_URL = "avatar_url";
    public static final String COLUMN_FOLLOWED_BY_ME = "followed_by_me";
    public static final String COLUMN_MEDIA_COUNT = "media_count";
    public static final String COLUMN_FOLLOWERS_COUNT = "followers_count";
    public static final String COLUMN_FOLLOWING_COUNT = "following_count";

    /**
     * Positions in COLUMNS, valid only for cursors from getUsers or getUser; for example,
     * COLUMN_EMAIL_INDEX 2 reads COLUMNS[2], "email". Reordering COLUMNS requires updating these.
     */
    public static final int COLUMN_ID_INDEX = 0;
    public static final int COLUMN_USERNAME_INDEX = 1;
    public static final int COLUMN_EMAIL_INDEX = 2;
    public static final int COLUMN_AVATAR_URL_INDEX = 3;
    public static final int COLUMN_FOLLOWED_BY_ME_INDEX = 4;
    public static final int COLUMN_MEDIA_COUNT_INDEX = 5;
    public static final int COLUMN_FOLLOWERS_COUNT_INDEX = 6;
    public static final int COLUMN_FOLLOWING_COUNT_INDEX = 7;

    public final static String[] COLUMNS = new String[] {
            COLUMN_ID, COLUMN_USERNAME, COLUMN_EMAIL, COLUMN_AVATAR_URL,
            COLUMN_FOLLOWED_BY_ME, COLUMN_MEDIA_COUNT, COLUMN_FOLLOWERS_COUNT, COLUMN_FOLLOWING_COUNT
    };

    public static long insert(SQLiteDatabase db, int id, String username, String email,
                              String avatarUrl, boolean followedByMe, long mediaCount,
                              long followersCount, long followingCount) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_USERNAME, username);
        values.put(COLUMN_EMAIL, email);
        values.put(COLUMN_AVATAR_URL, avatarUrl);
        values.put(COLUMN_FOLLOWED_BY_ME, followedByMe);
        values.put(COLUMN_MEDIA_COUNT, mediaCount);
        values.put(COLUMN_FOLLOWERS_COUNT, followersCount);
        values.put(COLUMN_FOLLOWING_COUNT, followingCount);

        // CONFLICT_REPLACE deletes an existing row with the same _id and writes this one, so a
        // re-fetched user overwrites every column. The return is the row id, which equals id, or
        // -1 on error.
        return db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static long insert(Network.User user) {
        final SQLiteDatabase db = PictoreoApplication.getDb();

        final long ret = insert(db, user.getId(), user.getUsername(), user.getEmail(), user.getAvatarUrl(),
                                user.getFollowed(), user.getMediaCount(), user.getFollowersCount(), user.getFollowingCount());

        // When no context is available, the row is still written but no notification is sent.
        final Context context = PictoreoApplication.getContext();

        if (context != null) {
            // Notifies the per-user URI, which PictoreoProvider registers on cursors from USER_ID
            // queries.
            context.getContentResolver().notifyChange(PictoreoProvider.getUserUri(user.getId()), null);
        }

        return ret;
    }

    public static void insert(List<Network.User> users) {
        final SQLiteDatabase db = PictoreoApplication.getDb();

        // One transaction covers the whole list. An exception from any user is caught and logged,
        // setTransactionSuccessful is skipped, and endTransaction rolls back every row of this
        // call.
        db.beginTransaction();

        try {
            for (Network.User user : users) {

                Logger.d(TAG, String.format("Adding (%d) %s to db. Medias %d, Followers %d, Following %d",
                        user.getId(), user.getUsername(), user.getMediaCount(), user.getFollowersCount(), user.getFollowingCount()));

                // Calls the db overload directly, so no per-user notification is sent; a single
                // notification for the list follows.
                insert(db, user.getId(), user.getUsername(), user.getEmail(), user.getAvatarUrl(), user.getFollowed(), user.getMediaCount(), user.getFollowersCount(), user.getFollowingCount());
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            Logger.e(TAG, "Error inserting users into DB", e);
        } finally {
            db.endTransaction();
        }

        // Runs after endTransaction whether the batch committed or rolled back, notifying the
        // users list URI.
        final Context context = PictoreoApplication.getContext();

        if (context != null) {
            context.getContentResolver().notifyChange(PictoreoProvider.getUsersUri(), null);
        }
    }

    /**
     * Adds one to following_count of the row whose _id is Users.getSelf().getId(); if no such row
     * exists, nothing changes. No notifyChange is sent, so open cursors refresh only if the caller
     * notifies.
     */
    public static void incrementSelfFollowingCount() {
        final SQLiteDatabase db = PictoreoApplication.getDb();
        final String statement = String.format("UPDATE %s SET %s = (%s + 1) WHERE %s = ?",
                                               TABLE_NAME, COLUMN_FOLLOWING_COUNT, COLUMN_FOLLOWING_COUNT, COLUMN_ID);
        db.execSQL(statement, new String[] { String.valueOf(Users.getSelf().getId()) });
    }

    /**
     * Returns the number of rows changed: 1 when the user row exists and 0 otherwise. No
     * notification is sent.
     */
    public static int setFollowedByMe(int userId, boolean followed) {
        final SQLiteDatabase db = PictoreoApplication.getDb();

        ContentValues values = new ContentValues();
        values.put(COLUMN_FOLLOWED_BY_ME, followed ? 1 : 0);

        return db.update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[]{String.valueOf(userId)});
    }

    /**
     * Same pattern as incrementSelfFollowingCount with - 1; the value is not clamped, so a count
     * of 0 becomes -1.
     */
    public static void decrementSelfFollowingCount() {
        final SQLiteDatabase db = PictoreoApplication.getDb();
        final String statement = String.format("UPDATE %s SET %s = (%s - 1) WHERE %s = ?",
                TABLE_NAME, COLUMN_FOLLOWING_COUNT, COLUMN_FOLLOWING_COUNT, COLUMN_ID);
        db.execSQL(statement, new String[] { String.valueOf(Users.getSelf().getId()) });
    }

    /**
     * Lowers media_count by one on the row of Users.getSelf().getId() only, never on another
     * user's row.
     */
    public static void decrementMediaCount() {
        final SQLiteDatabase db = PictoreoApplication.getDb();
        final String statement = String.format("UPDATE %s SET %s = (%s - 1) WHERE %s = ?",
                TABLE_NAME, COLUMN_MEDIA_COUNT, COLUMN_MEDIA_COUNT, COLUMN_ID);
        db.execSQL(statement, new String[] { String.valueOf(Users.getSelf().getId()) });
    }

    /**
     * Returns rows changed, 0 when no row has this id; as with setFollowedByMe, observers are not
     * notified.
     */
    public static int updateAvatar(int userId, String url) {
        final SQLiteDatabase db = PictoreoApplication.getDb();

        ContentValues values = new ContentValues();
        values.put(COLUMN_AVATAR_URL, url);

        return db.update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[]{String.valueOf(userId)});
    }

    public static Cursor getUsers(SQLiteDatabase db, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(TABLE_NAME, COLUMNS, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public static Cursor getUser(SQLiteDatabase db, int id) {
        // The id is bound as a string argument; the integer affinity of _id converts it, so '5'
        // still matches the row with key 5.
        return getUsers(db, COLUMN_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null, null);
    }

    public static String getUsername(int id) {
        final SQLiteDatabase db = PictoreoApplication.getDb();
        // Returned unchanged when no row has this id, so an unknown user yields an empty string; a
        // stored null username comes back as null.
        String ret = "";
        Cursor cursor = null;

        try {
            // A limit of "1" suffices since _id is unique; index 0 is username, the only projected
            // column.
            cursor = db.query(TABLE_NAME, new String[]{ COLUMN_USERNAME }, COLUMN_ID + " = ?", new String[]{ String.valueOf(id) }, null, null, null, "1");

            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
        } finally {
            // Closed in finally so the cursor is released even if the query or the read throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    public static void printAllUsers(SQLiteDatabase db) {
        // select * returns columns in CREATE order, so index 0 is _id and index 1 is username in
        // the loop below.
        final String query = "select * from " + TABLE_NAME;
        final Cursor c = db.rawQuery(query, null);
        Logger.d(TAG, "Listing all " + c.getCount() + " user(s) with " + query);
        if (c.moveToFirst()) {
            do {
                Logger.d(TAG, c.getInt(0) + ": " + c.getString(1));
            } while (c.moveToNext());
        }
        c.close();
    }

}
