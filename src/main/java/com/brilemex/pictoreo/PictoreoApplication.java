/*
 * Sets up process-wide state when the app starts: a static application context, health reporting
 * outside debug builds, app folders, the saved session and current user, then a writable database
 * opened on a worker thread that afterwards starts the media manager service. getDb and
 * onTerminate reach the database field under the same lock that thread uses.
 */
package com.brilemex.pictoreo;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brilemex.health.Health;
import com.brilemex.pictoreo.db.PictoreoDatabase;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.model.Users;

public class PictoreoApplication extends Application {
  private static final String TAG = "PictoreoApp";

  private static Context mAppContext = null;
  private static SQLiteDatabase sDatabase = null;
  private static Boolean sDatabaseLock = true;

  @Override
  public void onCreate() {
    // Assigned first, so getContext returns it to everything that runs after.
    mAppContext = getApplicationContext();

    if (!Settings.DEBUG) {
      // Initialize health monitoring
      Health.initialize(this);
      final Integer versionCode = Utility.getAppVersionCode();
      Logger.i(TAG, "Initializing Health reporting for app version " + versionCode);
    }

    // Create application folders
    Utility.createApplicationFolders();

    // Load session information, if available
    Session.loadSession(getApplicationContext());

    // Load user info
    Users.loadSelf(getApplicationContext());

    new Thread(new Runnable() {
      @Override
      public void run() {
        Logger.d(TAG, "Opening database");
        // Open the database on a worker thread
        synchronized (sDatabaseLock) {
          // Until this assignment runs, getDb returns null.
          sDatabase = PictoreoDatabase.getInstance(mAppContext).getWritableDatabase();
        }
        Logger.d(TAG, "Database opened");

        // Start media manager, once the DB is open
        PictoreoApplication.this.startService(Intents.getMediaManagerIntent(mAppContext));
      }
    }).start();
  }

  @Override
  public void onTerminate() {
    Logger.d(TAG, "Closing database");
    // Closes under the same lock, so it cannot interleave with the worker's assignment or a getDb
    // read.
    synchronized (sDatabaseLock) {
      sDatabase.close();
    }
    Logger.d(TAG, "Database closed");
  }

  public static Context getContext() {
    return mAppContext;
  }

  public static SQLiteDatabase getDb() {
    synchronized (sDatabaseLock) {
      return sDatabase;
    }
  }
}
