/*
 * Drives GCM registration and push delivery through Robolectric against ServerStandIn. It checks
 * that Home registers the device with the server and that pushes become notifications whose
 * content intents open the right screen. It also checks that a "complete" push starts Home with a
 * refresh flag only while Home is resumed. push turns key-value pairs into a c2dm RECEIVE
 * broadcast, then hands the recorded GCMIntentService start to runService and waits until the
 * service stops itself and, when asked, until the notification stamped with this push's timestamp
 * is posted. device scans the server's device records under the server's lock.
 */
package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.TestSupport.newName;
import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static com.brilemex.pictoreo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.brilemex.pictoreo.proto.Network.GetMediaResponse;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.StreamType;
import com.brilemex.pictoreo.proto.Network.User;
import com.brilemex.stubs.ServerStandIn;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 16: push registration (GCM stand-in -> RegisterDevice) and pushes becoming notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * push looks up only this id, so each posted notification is expected to replace the previous
   * one under it.
   */
  private static final int NOTIFICATION_ID = 696;
  /**
   * Static and pre-incremented by every push, so each push in the class carries a timestamp one
   * larger than the last. push matches it against Notification.when to tell its own notification
   * from one left by an earlier push.
   */
  private static long sTimestamp = System.currentTimeMillis();

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void homeRegistersTheDeviceOnceADayAndSignOutUnregistersIt() throws Exception {
    User me = signUp(newName("push"));
    ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
    // Home's setup only records the service start; running it here is what gives GCMRegistrar an
    // id to read on the next line.
    runService(GCMIntentService.class);
    String regId = GCMRegistrar.getRegistrationId(app);
    // Waits for both the server's record and the "last_registration" key, which the second start
    // below relies on to skip registering again within the day.
    waitFor(() -> device(regId) != null
        && app.getSharedPreferences("gcm", 0).contains("last_registration"));
    ServerStandIn.Device first = device(regId);
    assertEquals(me.getId(), first.userId());
    assertTrue(first.request().getDeviceInfoList().stream().anyMatch(kv -> kv.getKey().equals("MODEL")));

    // A second start within the day sends nothing: the stand-in would replace the record.
    Robolectric.buildActivity(HomeActivity.class).setup();
    // A synchronous round trip gives the second Home's requests time to reach the server before
    // the record is compared.
    Network.getStreamSync(StreamType.FEATURED, null, null);
    // assertSame, not assertEquals: a new RegisterDevice would put a different record object in
    // place of the first.
    assertSame(first, device(regId));
    // A new id from the push service within the day is sent at once.
    GCMRegistrar.register(app);
    runService(GCMIntentService.class);
    String newId = GCMRegistrar.getRegistrationId(app);
    waitFor(() -> device(newId) != null);

    // The Home that registered the device signs out.
    home.newIntent(Intents.getSignoutIntent(app));
    // Sign-out removes the record of the newest id, not just the first one.
    waitFor(() -> device(newId) == null);
  }

  @Test
  public void followerAndMediaPushesBecomeNotificationsThatOpenTheirScreens() throws Exception {
    User poster = signUp(newName("poster"));
    signUp(newName("pushed"));
    // An id from 700000000 up to 799999999 that varies from run to run.
    long mediaId = 700000000 + System.nanoTime() % 100000000;
    // The media is put straight into the server's map under its lock, so the app can load it when
    // the media push arrives.
    synchronized (server()) {
      server().media.put(mediaId, Media.newBuilder().setId(mediaId).setOwnerUserId(poster.getId())
          .setUrl(server().baseUrl + "/storage/none").setWidth(640).setHeight(480).build());
    }

    // Kept so the same uniqueId can be sent again later as a duplicate.
    String follow = newName("u");
    Notification n = push("uniqueId", follow, "type", "follow", "userId", "" + poster.getId(),
        "username", poster.getUsername());
    assertEquals(app.getString(R.string.notification_title_new_follower),
        n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(poster.getUsername()));
    // getSavedIntent unwraps the intent held by the notification's PendingIntent.
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(poster.getId(), open.getIntExtra(Intents.EXTRA_USER_ID, -1));

    n = push("uniqueId", newName("u"), "type", "media", "mediaId", "" + mediaId,
        "username", poster.getUsername());
    assertEquals(app.getString(R.string.notification_title_new_media),
        n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The content intent carries the media loaded with GetStream MEDIA; Home opens it in the lightbox.
    open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(mediaId, ((Media) open.getSerializableExtra(Intents.EXTRA_MEDIA)).getId());
    // Building Home with the notification's intent makes it start the lightbox at once, which
    // getNextStartedActivity then reads.
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
    Intent lightbox = shadowOf(home).getNextStartedActivity();
    assertEquals(LightboxActivity.class.getName(), lightbox.getComponent().getClassName());
    assertEquals(mediaId, ((GetMediaResponse) lightbox.getSerializableExtra(Intents.EXTRA_GET_MEDIA_RESPONSE))
        .getMedia(0).getId());

    // Opening Home from the notification reset the pending count; the repeated uniqueId is
    // dropped, so the push after it is the only one counted.
    push(false, "uniqueId", follow, "type", "follow", "userId", "" + poster.getId(), "username", "again");
    // The count is 1: the duplicate follow push above added nothing after the reset, so only this
    // push is counted.
    n = push("uniqueId", newName("u"), "type", "follow", "userId", "" + poster.getId(),
        "username", poster.getUsername());
    assertEquals(1, n.number);
  }

  @Test
  public void completePushRefreshesTheFeedWhileHomeIsInFront() throws Exception {
    signUp(newName("complete"));
    ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
    // Drops activity starts left by setup, so peek sees only what the push starts.
    shadowOf(app).clearNextStartedActivities();
    push(false, "uniqueId", newName("u"), "type", "complete");
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent refresh = shadowOf(app).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), refresh.getComponent().getClassName());
    assertTrue(refresh.getBooleanExtra(Intents.EXTRA_REFRESH_FEED, false));

    // With Home in the background it starts nothing (the follow push after it marks the end).
    home.pause();
    push(false, "uniqueId", newName("u"), "type", "complete");
    // This push waits for its own notification, so by the time it returns the "complete" push
    // before it has been handled.
    push("uniqueId", newName("u"), "type", "follow", "userId", "1", "username", "someone");
    assertNull(shadowOf(app).peekNextStartedActivity());
  }

  /** Delivers a push and returns the notification it posts. */
  private Notification push(String... extras) throws Exception {
    return push(true, extras);
  }

  private Notification push(boolean posts, String... extras) throws Exception {
    // Pre-increment, so the first push after class load is already past the initial clock reading.
    long when = ++sTimestamp;
    // The category is the app's package name.
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
        .putExtra("timestamp", "" + when);
    // extras alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on the last
    // key.
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    // The manifest's receiver takes pushes only from senders holding the GCM permission.
    shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    app.sendBroadcast(intent);
    // Idling the main looper runs the receiver, which records the service start that runService
    // picks up.
    shadowOf(Looper.getMainLooper()).idle();
    // The intent service stops itself once onMessage has run.
    android.app.Service service = runService(GCMIntentService.class);
    waitFor(() -> shadowOf(service).isStoppedBySelf());
    // Pushes that post no notification return null without waiting for one.
    if (!posts) {
      return null;
    }
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // Waits until the notification under NOTIFICATION_ID carries this push's timestamp, not just
    // until any notification exists.
    waitFor(() -> shadowOf(manager).getNotification(NOTIFICATION_ID) != null
        && shadowOf(manager).getNotification(NOTIFICATION_ID).when == when);
    return shadowOf(manager).getNotification(NOTIFICATION_ID);
  }

  /** Runs the latest start of the service (Robolectric only records started services). */
  private android.app.Service runService(Class<? extends android.app.Service> service) throws Exception {
    // A one-element array, so the lambda can assign the match.
    Intent[] started = new Intent[1];
    waitFor(() -> {
      // Drains every recorded start, keeping the last one of this class, so older starts are
      // consumed and the latest wins.
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
        if (i.getComponent().getClassName().equals(service.getName())) {
          started[0] = i;
        }
      }
      return started[0] != null;
    });
    // Creates the service and delivers the recorded intent with startId 1.
    return Robolectric.buildService(service, started[0]).create().startCommand(0, 1).get();
  }

  /**
   * Returns the first record whose RegisterDevice request has this id, or null; the list is read
   * under the server's lock.
   */
  private static ServerStandIn.Device device(String regId) {
    synchronized (server()) {
      for (ServerStandIn.Device d : server().devices) {
        if (d.request().getRegistrationId().equals(regId)) {
          return d;
        }
      }
      return null;
    }
  }
}
