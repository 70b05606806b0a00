package com.brilemex.pictoreo;

import com.brilemex.pictoreo.db.PictoreoDatabase;
import com.brilemex.stubs.ServerStandIn;

import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: each test is a new process of the app, pointed at the server stand-in. A new
 * process has no database open yet, and its start is over once the database is.
 */
public class TestPictoreoApplication extends PictoreoApplication {
  @Override
  public void onCreate() {
    // A server named on the command line (-Dpictoreo.server_url=...) is used as it is; one that
    // another sandbox's stand-in set is not this sandbox's.
    String url = System.getProperty("pictoreo.server_url");
    if (url == null || url.equals(System.getProperty("pictoreo.stand_in_url"))) {
      ServerStandIn.shared();
    }
    // Dropped so getDb() stays null until this process's own database is open, rather than giving
    // the previous test's.
    ReflectionHelpers.setStaticField(PictoreoDatabase.class, "sInstance", null);
    ReflectionHelpers.setStaticField(PictoreoApplication.class, "sDatabase", null);
    super.onCreate();
    // Start counts as over only once the database is open.
    while (getDb() == null) {
      Thread.yield();
    }
  }
}
