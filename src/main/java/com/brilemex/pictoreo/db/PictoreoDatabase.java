/*
 * Opens the app's SQLite file through one lazily created SQLiteOpenHelper. onCreate builds all
 * seven tables; onUpgrade handles any version increase by calling reset, which drops and recreates
 * the same seven tables, so stored rows are discarded rather than migrated.
 */
package com.brilemex.pictoreo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brilemex.pictoreo.Logger;

public class PictoreoDatabase extends SQLiteOpenHelper {
  private static final String TAG = "PictoreoDatabase";

  private static PictoreoDatabase sInstance = null;

  private static final String DATABASE_NAME = "pictoreo.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, wiping all tables.
   */
  private static final int DATABASE_VERSION = 15;

  private PictoreoDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Logger.d(TAG, "Creating PictoreoDatabase");
    db.execSQL("CREATE TABLE user_table (_id INTEGER PRIMARY KEY,username TEXT,email TEXT,avatar_url TEXT,followed_by_me TINYINT,media_count INTEGER,followers_count INTEGER,following_count INTEGER);");
    db.execSQL(MediaTable.CREATE);
    db.execSQL("CREATE TABLE media_comment (_id INTEGER PRIMARY KEY,media_id INTEGER,user_id INTEGER,comment TEXT,creation_time INT);");
    db.execSQL(PendingMediaTable.CREATE);
    db.execSQL("CREATE TABLE media_access (media_path TEXT PRIMARY KEY,last_used INTEGER);");
    db.execSQL("CREATE TABLE featured_stream (media_id INTEGER PRIMARY KEY);");
    db.execSQL(PersonalStreamTable.CREATE);
  }

  private static String getDropTableSql(String tableName) {
    return String.format("DROP TABLE IF EXISTS %s", tableName);
  }

  /**
   * Creates the instance on first call. A null context returns null only while no instance exists;
   * afterwards the argument is ignored.
   */
  public static PictoreoDatabase getInstance(Context context) {
    if (sInstance == null) {
      if (context == null) {
        return null;
      }
      Logger.d(TAG, "Creating PictoreoDatabase instance");
      sInstance = new PictoreoDatabase(context);
    }

    return sInstance;
  }

  /**
   * DROP TABLE IF EXISTS lets this run on a database lacking any of these tables. The CREATE
   * statements repeat onCreate's list and must stay identical to it, or fresh and upgraded
   * installs end up with different schemas.
   */
  public static void reset(SQLiteDatabase db) {
    db.execSQL(getDropTableSql("user_table"));
    db.execSQL(getDropTableSql(MediaTable.TABLE_NAME));
    db.execSQL(getDropTableSql("media_comment"));
    db.execSQL(getDropTableSql(PendingMediaTable.TABLE_NAME));
    db.execSQL(getDropTableSql("media_access"));
    db.execSQL(getDropTableSql("featured_stream"));
    db.execSQL(getDropTableSql(PersonalStreamTable.TABLE_NAME));
    db.execSQL("CREATE TABLE user_table (_id INTEGER PRIMARY KEY,username TEXT,email TEXT,avatar_url TEXT,followed_by_me TINYINT,media_count INTEGER,followers_count INTEGER,following_count INTEGER);");
    db.execSQL(MediaTable.CREATE);
    db.execSQL("CREATE TABLE media_comment (_id INTEGER PRIMARY KEY,media_id INTEGER,user_id INTEGER,comment TEXT,creation_time INT);");
    db.execSQL(PendingMediaTable.CREATE);
    db.execSQL("CREATE TABLE media_access (media_path TEXT PRIMARY KEY,last_used INTEGER);");
    db.execSQL("CREATE TABLE featured_stream (media_id INTEGER PRIMARY KEY);");
    db.execSQL(PersonalStreamTable.CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Logger.d(TAG, "Upgrading PictoreoDatabase from " + oldVersion + " to " + newVersion);
    reset(db);
  }
}
