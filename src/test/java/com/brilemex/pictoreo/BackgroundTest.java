/*
 * Robolectric tests of background work, checked against the test server from TestSupport. A raised
 * minimum app version must start SystemMessageActivity, back-button counters must reach the server
 * as impressions, health reports must be sent, or stored and resent by Health.initialize, and
 * MediaManagerService must prune cached media files. Tests that change shared server fields
 * (minAppVersion, the refuse set) or system properties put them back in finally blocks, so later
 * tests start from the usual state. The helpers counter and report read the server's lists while
 * holding the server's monitor, because waitFor polls them while other threads may add to them.
 */
package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.TestSupport.newName;
import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static com.brilemex.pictoreo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brilemex.health.Health;
import com.brilemex.health.proto.NetworkHealth.HealthReport;
import com.brilemex.pictoreo.camera.CaptureVideoActivity;
import com.brilemex.pictoreo.db.MediaAccessTable;
import com.brilemex.pictoreo.db.PendingMediaTable;
import com.brilemex.pictoreo.model.Medias;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.Impression;
import com.brilemex.pictoreo.proto.Network.Impression.ImpressionType;
import com.brilemex.pictoreo.proto.Network.StreamType;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Jobs 17, 19, 20 and 21: system messages, impressions, health reports, media cache pruning. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
  /**
   * Milliseconds in a day: 24 * 3600 is an int 86,400, and the 1000L factor makes the product the
   * long 86,400,000.
   */
  private static final long DAY = 24 * 3600 * 1000L;

  /**
   * Its shadow is read for the activities and services the app starts, and it supplies the
   * external files directory used for stored health reports.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void systemMessageOpensItsScreen() throws Exception {
    signUp(newName("sys"));
    // With minAppVersion at 2 the stream response makes the app start SystemMessageActivity, which
    // the next lines check.
    server().minAppVersion = 2;
    try {
      Network.getStreamSync(StreamType.FEATURED, null, null);
    } finally {
      // Put back in finally so a failing request does not leave later tests under the raised
      // minimum.
      server().minAppVersion = 0;
    }
    // getNextStartedActivity removes and returns the oldest queued start, so the system message
    // screen must be the first activity started since the queue was last read.
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(SystemMessageActivity.class.getName(), started.getComponent().getClassName());

    // The captured intent is replayed into a real activity; setup() takes it through create and
    // resume, so the fragment tagged "dialog" exists when it is looked up.
    SystemMessageActivity activity = Robolectric.buildActivity(SystemMessageActivity.class, started).setup().get();
    View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getView();
    assertEquals("Update needed", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
    String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    assertTrue(message.contains("no longer supported"));
    assertTrue(message.contains("market://details?id=com.brilemex.pictoreo"));
    // The button closes the dialog and the screen with it.
    dialog.findViewById(R.id.confirmation).performClick();
    // Idling the main looper runs the posted dismissal and finish before isFinishing is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backPressCounterRidesOnTheNextRequestOnly() throws Exception {
    signUp(newName("imp"));
    // Counters are summed over every impression the shared server has received, so each check is
    // made against a baseline taken first rather than against zero.
    int before = counter("Sh_b_B");
    SharePictoreoActivity share = Robolectric.buildActivity(SharePictoreoActivity.class,
        Intents.getSharePictoreoIntent(app, CreateMediaRequest.getDefaultInstance(), 0)).setup().get();
    // The click itself sends nothing; the count travels with the next request.
    share.findViewById(R.id.back_button).performClick();

    Network.getStreamSync(StreamType.FEATURED, null, null);
    assertEquals(before + 1, counter("Sh_b_B"));
    // A second request must not carry the same increment again, so the total stays at baseline +
    // 1.
    Network.getStreamSync(StreamType.FEATURED, null, null);
    assertEquals(before + 1, counter("Sh_b_B"));

    // The comment screen's back and the capture screen's back are counted apart.
    int comment = counter("B_b_B");
    // Each name keeps its own baseline, so the two increments below are checked separately.
    int capture = counter("C_b_B");
    Robolectric.buildActivity(CommentActivity.class, Intents.getCommentIntent(app, null)).setup().get()
        .findViewById(R.id.back_button).performClick();
    // CaptureVideoActivity needs a camera registered with ShadowCamera before it is built.
    CreateFlowTest.addCamera();
    Robolectric.buildActivity(CaptureVideoActivity.class, Intents.getCaptureVideoIntent(app, false))
        .setup().get().onBackPressed();
    // This one request carries both pending counters.
    Network.getStreamSync(StreamType.FEATURED, null, null);
    assertEquals(comment + 1, counter("B_b_B"));
    assertEquals(capture + 1, counter("C_b_B"));
  }

  @Test
  public void crashReportArrivesAndARefusedOrUnsentOneArrivesAtTheNextStart() throws Exception {
    // PictoreoApplication started Health (a release build); as its uncaught handler does:
    String crash = newName("crash");
    // A pending report is kept in this file. The file being gone after a send is the sign that the
    // report was delivered and removed.
    File stored = new File(app.getExternalFilesDir(null), "HealthReport.bin");
    // The exception message holds a unique marker, which report() finds in the report's crash
    // stack.
    Health.sendReport(Thread.currentThread(), new IllegalStateException(crash));
    // Both must hold: the server has the report and the stored file has been deleted.
    waitFor(() -> report(crash) != null && !stored.exists());
    assertTrue(report(crash).getCrashed());
    assertTrue(report(crash).getDeviceDataCount() > 0);

    String refused = newName("refused");
    // While "health" is in the refuse set, the server rejects health posts.
    server().refuse.add("health");
    try {
      Health.sendReport(Thread.currentThread(), new IllegalStateException(refused));
      // Stored before the post, as the process ends right after a crash.
      assertTrue(stored.exists());
      // Waiting for this log line makes sure the refused attempt has finished before finally
      // removes "health" from the refuse set.
      waitFor(() -> logged("Couldn't send health report request. Persisting it"));
    } finally {
      server().refuse.remove("health");
    }
    // The refused report must not have reached the server at this point.
    assertNull(report(refused));

    // A report whose post fails (nothing listens on port 1) is stored too; its thread names it.
    String unsent = newName("unsent");
    // The current URL is saved so finally can restore it for later tests.
    String url = System.getProperty("pictoreo.health_url");
    System.setProperty("pictoreo.health_url", "http://127.0.0.1:1/health");
    try {
      // With a null throwable the report is not a crash, which the last assertion checks through
      // getCrashed.
      Health.sendReport(new Thread(unsent), null);
      waitFor(() -> logged("Exception sending health report request"));
    } finally {
      System.setProperty("pictoreo.health_url", url);
    }
    // Running initialization again, as at app start, resends what was stored: both the refused and
    // the unsent report must arrive, and the file must be deleted.
    Health.initialize(app);
    waitFor(() -> report(refused) != null && report(unsent) != null && !stored.exists());
    assertFalse(report(unsent).getCrashed());
  }

  private static boolean logged(String message) {
    // True when any entry logged under the "Health" tag has exactly this message.
    return ShadowLog.getLogsForTag("Health").stream().anyMatch(log -> message.equals(log.msg));
  }

  @Test
  public void mediaManagerPrunesOldOrphanAndLeastRecentlyUsedFilesButKeepsPendingUploads() throws Exception {
    // The database opens asynchronously at start; access rows and pending rows can only be written
    // once getDb returns non-null.
    waitFor(() -> PictoreoApplication.getDb() != null);
    long now = System.currentTimeMillis();
    // Last used eight days ago, so it is expected to be removed for its age.
    File old = cached(Medias.IMAGES_FOLDER, "old", 1, now - 8 * DAY);
    // A null lastUsed writes no access row, so this file is expected to be removed as an orphan.
    File orphan = cached(Medias.IMAGES_FOLDER, "orphan", 1, null);
    // Two 60 MB files pass the 100 MB limit: the one used longer ago goes.
    File lessRecent = cached(Medias.VIDEOS_FOLDER, "less_recent", 60 << 20, now - 2 * DAY);
    // Last used one day ago, so it is more recent than lessRecent and must survive the size limit.
    File recent = cached(Medias.VIDEOS_FOLDER, "recent", 60 << 20, now - DAY);
    // This file has no access row either, but its PendingMediaTable row must keep it from being
    // removed.
    File pending = cached(Medias.VIDEOS_FOLDER, "pending", 1, null);
    PendingMediaTable.insert(PictoreoApplication.getDb(), pending.getAbsolutePath());

    // The application started the service once the database opened.
    Intent[] started = new Intent[1];
    // Each poll removes one started service, so starts of other services are skipped until
    // MediaManagerService appears; the one-slot array lets the lambda hand the intent out.
    waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
        && started[0].getComponent().getClassName().equals(MediaManagerService.class.getName()));
    MediaManagerService service =
        Robolectric.buildService(MediaManagerService.class, started[0]).create().startCommand(0, 1).get();
    // The pruning runs in the background, and the service stops itself when it is done, so files
    // are checked only after that.
    waitFor(() -> shadowOf(service).isStoppedBySelf());

    assertFalse(old.exists());
    assertFalse(orphan.exists());
    assertFalse(lessRecent.exists());
    assertTrue(recent.exists());
    assertTrue(pending.exists());
  }

  /** A file of the given (sparse) size, recorded as used at lastUsed unless that is null. */
  private static File cached(String folder, String name, long size, Long lastUsed) throws Exception {
    File file = new File(folder, name);
    // setLength grows the file without writing data, so 60 << 20 (62,914,560 bytes) takes little
    // real space where the file system supports sparse files.
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      out.setLength(size);
    }
    // Only a non-null time gets an access row; the orphan and pending files get none.
    if (lastUsed != null) {
      MediaAccessTable.insert(file.getAbsolutePath(), lastUsed);
    }
    return file;
  }

  /**
   * Sums the values of COUNTER impressions with this exact name and ignores other types with the
   * same name; for example, two impressions with value 1 give 2.
   */
  private static int counter(String name) {
    int count = 0;
    synchronized (server()) {
      for (Impression impression : server().impressions) {
        if (impression.getName().equals(name) && impression.getType() == ImpressionType.COUNTER) {
          count += impression.getValue();
        }
      }
    }
    return count;
  }

  /**
   * Returns the first health report whose crash stack contains the marker, or null if there is
   * none.
   */
  private static HealthReport report(String marker) {
    synchronized (server()) {
      for (HealthReport report : server().healthReports) {
        if (report.getCrashStack().contains(marker)) {
          return report;
        }
      }
      return null;
    }
  }
}
