/*
 * Exposes the app's SQLite tables through content URIs. A static UriMatcher maps each path to an
 * integer code, and query switches on that code to fetch rows through MediaTable, UserTable,
 * PendingMediaTable or a direct comment join. The returned cursor is then registered for change
 * notifications on the request URI. The static get*Uri helpers build the same URIs from ids, so
 * table classes can notify observers and callers can query with matching strings. No database is
 * opened here; each query takes the shared database from PictoreoApplication.
 */
package com.brilemex.pictoreo.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.brilemex.pictoreo.PictoreoApplication;

public class PictoreoProvider extends ContentProvider {

    /**
     * Must match android:authorities of this provider in AndroidManifest.xml; the matcher and the
     * built URIs all use this constant.
     */
    private static final String AUTHORITY = "com.brilemex.provider.Pictoreo";

    private static final String USERS_PATH = "/users";
    private static final String USER_PATH = USERS_PATH + "/";

    private static final String MEDIAS_PATH = "/medias";
    private static final String MEDIA_PATH = MEDIAS_PATH + "/";

    private static final String COMMENTS_PATH = "/comments";
    private static final String COMMENT_PATH = COMMENTS_PATH + "/";

    private static final String PENDING_MEDIAS_PATH = "/pending_medias";
    private static final String PENDING_MEDIA_PATH = PENDING_MEDIAS_PATH + "/";

    private static final String SCHEME = "content://";

    /**
     * Codes returned by sUriMatcher.match and switched on in query; each must be distinct and
     * differ from UriMatcher.NO_MATCH (-1).
     */
    private static final int USERS = 1;
    private static final int USER_ID = 2;
    private static final int MEDIAS = 3;
    private static final int MEDIA_ID = 4;
    private static final int MEDIA_COMMENTS = 5;
    private static final int MEDIA_COMMENT_ID = 6;
    private static final int PENDING_MEDIAS = 7;
    private static final int PENDING_MEDIA_ID = 8;

    private static final UriMatcher sUriMatcher;

    static {
        // Patterns have no leading slash and '#' accepts only digits, so .../medias/42/comments
        // matches MEDIA_COMMENTS while .../medias/abc matches nothing and query throws.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "users", USERS);
        sUriMatcher.addURI(AUTHORITY, "users/#", USER_ID);
        sUriMatcher.addURI(AUTHORITY, "medias", MEDIAS);
        sUriMatcher.addURI(AUTHORITY, "medias/#", MEDIA_ID);
        sUriMatcher.addURI(AUTHORITY, "medias/#/comments", MEDIA_COMMENTS);
        sUriMatcher.addURI(AUTHORITY, "medias/#/comments/#", MEDIA_COMMENT_ID);
        sUriMatcher.addURI(AUTHORITY, "pending_medias", PENDING_MEDIAS);
        sUriMatcher.addURI(AUTHORITY, "pending_medias/#", PENDING_MEDIA_ID);
    }

    /**
     * Every column is table-qualified because both joined tables have an _id column; in the
     * resulting cursor username is index 5 and avatar_url index 6.
     */
    public String[] MEDIA_COMMENTS_PROJECTION = new String[] {
            "media_comment._id",
            "media_comment.media_id",
            "media_comment.creation_time",
            "media_comment.comment",
            "media_comment.user_id",
            "user_table.username",
            "user_table.avatar_url"
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // Fetched on each call, so this provider relies on PictoreoApplication having the database
        // ready before any query arrives.
        SQLiteDatabase db = PictoreoApplication.getDb();

        Cursor cursor = null;
        boolean notify = true;

        switch (sUriMatcher.match(uri)) {
            case MEDIAS:
                cursor = MediaTable.getMedias(db, selection, selectionArgs, null, null, sortOrder, null);
                break;

            case MEDIA_ID:
                // Path segment 1 is the numeric id, because the matcher's "#" only accepts digits;
                // media ids are longs.
                long mediaId = Long.parseLong(uri.getPathSegments().get(1));
                cursor = MediaTable.getMedia(db, mediaId);
                break;

            case MEDIA_COMMENTS:
                // For .../medias/42/comments the path segments are [medias, 42, comments], so this
                // is "42", bound below as a string argument.
                String media_id = uri.getPathSegments().get(1);

                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                // Comma-separated tables plus the user_id = _id condition act as an inner join, so
                // a comment whose user has no row in user_table is left out. The caller's
                // selection, arguments and sortOrder are not used here, and rows come back oldest
                // first.
                qb.setTables(String.format("%s, %s", "media_comment", "user_table"));

                cursor = qb.query(db, MEDIA_COMMENTS_PROJECTION,
                        "media_comment.user_id = user_table._id AND media_comment.media_id = ?",
                        new String[] {media_id}, null, null, "media_comment.creation_time ASC", null);

                break;

            case MEDIA_COMMENT_ID:
                break;

            case USERS:
                cursor = UserTable.getUsers(db, selection, selectionArgs, null, null, sortOrder, null);
                break;

            case USER_ID:
                // User ids are int, matching UserTable.getUser and getUserUri.
                int userId = Integer.parseInt(uri.getPathSegments().get(1));
                cursor = UserTable.getUser(db, userId);
                break;

            case PENDING_MEDIAS:
                break;

            case PENDING_MEDIA_ID:
                int pendingId = Integer.parseInt(uri.getPathSegments().get(1));
                cursor = PendingMediaTable.getPendingMedia(db, pendingId);
                break;

            default:
                // Also reached for a URI with a different authority, since the matcher keys on
                // authority as well as path.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Registering the request URI lets a notifyChange on it, such as the one UserTable.insert
        // sends for users/<id>, tell observers of this cursor to reload.
        if (notify && cursor != null) {
            final ContentResolver resolver = getContext().getContentResolver();
            cursor.setNotificationUri(resolver, uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public static Uri getMediasUri() {
        return Uri.parse(SCHEME + AUTHORITY + MEDIAS_PATH);
    }

    public static Uri getMediaUri(long mediaId) {
        return Uri.parse(SCHEME + AUTHORITY + MEDIA_PATH + mediaId);
    }

    public static Uri getUsersUri() {
        return Uri.parse(SCHEME + AUTHORITY + USERS_PATH);
    }

    public static Uri getUserUri(int userId) {
        return Uri.parse(SCHEME + AUTHORITY + USER_PATH + userId);
    }

    /**
     * Gives .../medias/42/comments, which is what MediaCommentTable's notifyChange call must use to
     * refresh a comment list.
     */
    public static Uri getMediaCommentsUri(long mediaId) {
        return Uri.parse(SCHEME + AUTHORITY + MEDIA_PATH + mediaId + COMMENTS_PATH);
    }

    public static Uri getMediaCommentUri(long mediaId, int commentId) {
        return Uri.parse(SCHEME + AUTHORITY + MEDIA_PATH + mediaId + COMMENT_PATH + commentId);
    }

    public static Uri getPendingMediasUri() {
        return Uri.parse(SCHEME + AUTHORITY + PENDING_MEDIAS_PATH);
    }

    public static Uri getPendingMediaUri(long pendingId) {
        return Uri.parse(SCHEME + AUTHORITY + PENDING_MEDIA_PATH + pendingId);
    }
}
