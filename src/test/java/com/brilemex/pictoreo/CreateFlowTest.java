/*
 * Robolectric tests of the create flow, from CaptureVideoActivity through EditPictoreoActivity and
 * SharePictoreoActivity to UploadMediaService, checked against the test server and
 * PendingMediaTable rows. record presses the shutter twice and writes the given bytes into the
 * activity's video file in between. The editor is drawn on by calling its GLSurfaceView renderer
 * directly, sending strokes as touch events and reading the mask back through PictoreoLib. The
 * upload tests build the service from the intents the app starts or the alarms it schedules, and
 * check the retry count and back-off on the pending row. Package-visible helpers are shared with
 * other tests, as BackgroundTest does with addCamera.
 */
package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brilemex.pictoreo.camera.CaptureVideoActivity;
import com.brilemex.pictoreo.db.PendingMediaTable;
import com.brilemex.pictoreo.model.Medias;
import com.brilemex.pictoreo.opengl.PictoreoLib;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.FilterType;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.MediaType;
import com.brilemex.pictoreo.proto.Network.PlaybackMode;
import com.brilemex.pictoreo.proto.Network.Responses;
import com.brilemex.pictoreo.proto.Network.StreamType;
import com.brilemex.pictoreo.proto.Network.User;
import com.brilemex.stubs.ShadowPictoreoLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Capture -> Edit -> Share -> UploadMediaService, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CreateFlowTest {

  @Test
  public void takeOpensEditorOnNewPendingRowAndCancellingDropsIt() throws Exception {
    TestSupport.signUp(TestSupport.newName("cap"));
    ActivityController<CaptureVideoActivity> capture = startCapture();
    // Pending row ids before the take; each later step compares against this list.
    List<Integer> before = pendingIds();

    // A take that wrote nothing is no clip.
    assertEquals(null, record(capture.get(), new byte[0]));
    assertEquals(capture.get().getString(R.string.error_opening_video), ShadowToast.getTextOfLatestToast());
    // The empty take must leave no pending row behind.
    assertEquals(before, pendingIds());

    IntentForResult edit = record(capture.get(), clipBytes());
    // The editor is told which new row it works on; -1 would mean the extra is missing.
    int pendingId = edit.intent.getIntExtra("pending_request_id", -1);
    assertEquals(EditPictoreoActivity.class.getName(), edit.intent.getComponent().getClassName());
    List<Integer> after = new ArrayList<>(before);
    after.add(pendingId);
    // Lists compare in order, so the new row must come last in the cursor's order.
    assertEquals(after, pendingIds());

    // Cancelling the editor deletes its pending row, and the capture screen stays open for another
    // take.
    shadowOf(capture.get()).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
    assertEquals(before, pendingIds());
    assertFalse(capture.get().isFinishing());
  }

  @Test
  public void paintedClipSharedWithFilterAndCaptionEndsOnServerAndInProfile() throws Exception {
    User me = TestSupport.signUp(TestSupport.newName("edit"));
    ActivityController<CaptureVideoActivity> capture = startCapture();
    IntentForResult edit = record(capture.get(), clipBytes());

    ActivityController<EditPictoreoActivity> editing =
        Robolectric.buildActivity(EditPictoreoActivity.class, edit.intent).setup();
    EditPictoreoActivity editor = editing.get();
    // The help labels of the top bar end where the buttons they name end.
    assertEquals(editor.findViewById(R.id.rotate_button).getRight(), editor.findViewById(R.id.help_rotate).getRight());
    assertEquals(editor.findViewById(R.id.preview_button).getRight(), editor.findViewById(R.id.help_preview).getRight());
    View video = editor.findViewById(R.id.video_view);
    // The renderer gets its 720 x 480 surface and a frame before any stroke is drawn.
    startRendering(video);
    // A horizontal stroke from (100, 100) to (140, 100) in one move.
    stroke(video, 100, 100, 140, 100, 1);
    // A vertical stroke from (400, 300) to (400, 340) in one move.
    stroke(video, 400, 300, 400, 340, 1);
    int[] mask = PictoreoLib.getEncodedMask();
    // Pixel index = y * 720 + x: 100 * 720 + 120 = 72,120 is the middle of the first stroke, and
    // 320 * 720 + 400 = 230,800 is the middle of the second.
    assertTrue(covers(mask, 100 * 720 + 120) && covers(mask, 320 * 720 + 400));

    editor.findViewById(R.id.filter_button).performClick();
    PopupMenu filters = ShadowPopupMenu.getLatestPopupMenu();
    // The listener is called directly with the sepia item, as a tap on that menu entry would.
    shadowOf(filters).getOnMenuItemClickListener().onMenuItemClick(filters.getMenu().findItem(R.id.filter_sepia));
    editor.findViewById(R.id.timeloop_button).performClick();
    // Timeloop reverse is what later makes the request's playback mode BACKWARD.
    editor.findViewById(R.id.timeloop_reverse_button).performClick();

    // The surface comes back cleared after a pause; the editor puts its mask back.
    editing.pause().resume();
    startRendering(video);
    // After the pause, the mask must equal the one drawn before it.
    assertArrayEquals(mask, PictoreoLib.getEncodedMask());

    // Next starts the share screen for a result; its intent is replayed into a real
    // SharePictoreoActivity.
    editor.findViewById(R.id.next_button).performClick();
    IntentForResult share = shadowOf(editor).getNextStartedActivityForResult();
    SharePictoreoActivity sharer = Robolectric.buildActivity(SharePictoreoActivity.class, share.intent).setup().get();
    String caption = "cat of " + me.getUsername();
    ((TextView) sharer.findViewById(R.id.description)).setText(caption);
    sharer.findViewById(R.id.share_button).performClick();
    assertTrue(sharer.isFinishing());

    // Back in the editor, the result opens the preview and closes editor and capture.
    shadowOf(editor).receiveResult(share.intent, Activity.RESULT_OK, null);
    // The capture screen gets the editor's OK result as well, and both screens then finish.
    shadowOf(capture.get()).receiveResult(edit.intent, Activity.RESULT_OK, null);
    assertTrue(editor.isFinishing() && capture.get().isFinishing());
    Intent preview = shadowOf(editor).getNextStartedActivity();
    View previewVideo = Robolectric.buildActivity(ViewPendingMediaActivity.class, preview).setup().get()
        .findViewById(R.id.video_view);
    // Setting forward first means the backward mode read afterwards must come from the preview
    // applying its own setting.
    PictoreoLib.setPlaybackMode(PictoreoLib.PLAYMODE_FORWARD);
    startRendering(previewVideo);
    assertArrayEquals(mask, PictoreoLib.getEncodedMask());
    assertEquals(PictoreoLib.PLAYMODE_BACKWARD, ShadowPictoreoLib.getPlaybackMode());

    // The upload starts only when the app starts UploadMediaService, so the test waits for that
    // start and runs it.
    runUploadService(nextUploadService());
    waitFor(() -> mediaWith(caption) != null);

    Media media = mediaWith(caption);
    assertEquals(me.getId(), media.getOwnerUserId());
    CreateMediaRequest sent;
    synchronized (server()) {
      sent = server().mediaRequests.get(media.getId());
      // Files are keyed by the last path segment of the media URL; for example ".../abc" gives
      // "abc". The stored bytes must equal the recorded clip.
      assertArrayEquals(clipBytes(), server().files.get(media.getUrl().substring(media.getUrl().lastIndexOf('/') + 1)));
    }
    assertEquals(FilterType.SEPIA, sent.getFilterType());
    assertEquals(PlaybackMode.BACKWARD, sent.getPlaybackMode());
    // The int[] mask is boxed into a List so it can be compared with the request's repeated field.
    assertEquals(Arrays.stream(mask).boxed().collect(Collectors.toList()), sent.getEncodedMaskList());

    Responses profile = Network.getStreamSync(StreamType.USER, me.getId(), null);
    // The new media must appear in its owner's USER stream.
    assertTrue(profile.getResponse(0).getGetStream().getMediaList().stream().anyMatch(m -> m.getId() == media.getId()));
  }

  @Test
  public void failedUploadIsRetriedWithBackOffUntilItGoesThrough() throws Exception {
    User me = TestSupport.signUp(TestSupport.newName("retry"));
    SQLiteDatabase db = PictoreoApplication.getDb();
    File clip = Medias.getNewVideoFile();
    Files.write(clip.toPath(), clipBytes());
    // The pending row is made directly, without the capture screens; its description is the
    // username so mediaWith can find the media later.
    int id = (int) PendingMediaTable.insert(db, clip.getPath());
    PendingMediaTable.setCreateMediaRequest(db, id, CreateMediaRequest.newBuilder()
        .setType(MediaType.CINEMAGRAPH).setDescription(me.getUsername()).build());
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    // While "upload" is in the refuse set, every upload attempt fails.
    server().refuse.add("upload");
    try {
      // A failure sets an alarm that starts the service again at once.
      runUploadService(Intents.getUploadMediaServiceIntent(app));
      // Each alarm's saved intent is run as the service start that alarm would make.
      runUploadService(alarmIntent(nextAlarm(alarms)));
      runUploadService(alarmIntent(nextAlarm(alarms)));
      // After two failures the row waits: the next alarm is a minute out.
      assertTrue(nextAlarm(alarms).triggerAtTime > System.currentTimeMillis() + 50000);
      // The row records two retries at this point.
      assertEquals(2, retryCount(id));
    } finally {
      server().refuse.remove("upload");
    }
    // Nothing may reach the server while uploads are refused.
    assertEquals(null, mediaWith(me.getUsername()));

    // The minute passes (the app's clock is the real one); a connectivity change restarts the service.
    db.execSQL("UPDATE pending_media SET last_retry_ts = last_retry_ts - ? WHERE _id = ?", new Object[] { 120000, id });
    // getNextStartedService removes one start per call, so this loop empties the queue.
    while (shadowOf(app).getNextStartedService() != null) {
      // Drops the starts so far; the next one is the receiver's.
    }
    // The connectivity broadcast triggers the restart that nextUploadService waits for.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    runUploadService(nextUploadService());
    waitFor(() -> mediaWith(me.getUsername()) != null);
    // -1 means the row now has a media id; see retryCount.
    waitFor(() -> retryCount(id) == -1);
  }

  private static ScheduledAlarm nextAlarm(ShadowAlarmManager alarms) throws Exception {
    // The alarm is set asynchronously. peek leaves it in place, then getNextScheduledAlarm removes
    // it, so each call returns a new alarm.
    waitFor(() -> alarms.peekNextScheduledAlarm() != null);
    return alarms.getNextScheduledAlarm();
  }

  private static Intent alarmIntent(ScheduledAlarm alarm) {
    // The intent saved in the alarm's PendingIntent, which is the service start the alarm would
    // make.
    return shadowOf(alarm.operation).getSavedIntent();
  }

  private static void runUploadService(Intent intent) {
    // Runs create and then a start with no flags and start id 1, as the system would.
    Robolectric.buildService(UploadMediaService.class, intent).create().startCommand(0, 1);
  }

  /** Waits for the app to start UploadMediaService and returns the intent it used. */
  private static Intent nextUploadService() throws Exception {
    Intent[] started = new Intent[1];
    waitFor(() -> {
      // Each poll removes one started service, so starts of other services are skipped until
      // UploadMediaService appears.
      started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      return started[0] != null && started[0].getComponent().getClassName().equals(UploadMediaService.class.getName());
    });
    return started[0];
  }

  /** The row's retry count while it is pending, -1 once it has a media id. */
  private static int retryCount(int id) {
    try (Cursor c = PendingMediaTable.getPendingMedia(PictoreoApplication.getDb(), id)) {
      // Returns -1 both when the row has a media id and when no row exists.
      return c.moveToFirst() && c.getLong(PendingMediaTable.COLUMN_MEDIA_ID_INDEX) == -1
          ? c.getInt(PendingMediaTable.COLUMN_RETRY_COUNT_INDEX) : -1;
    }
  }

  /** The renderer as the GL thread would run it: the surface gets its size, then a frame. */
  static void startRendering(View glView) {
    // Reads GLSurfaceView's private mRenderer by reflection and calls it on the test thread, in
    // the order the GL thread would.
    GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
    // The 720 width is the row length behind the y * 720 + x pixel indices that covers is given.
    renderer.onSurfaceChanged(null, 720, 480);
    renderer.onDrawFrame(null);
  }

  /**
   * The mask holds (start, length) pairs, and a pixel is covered when start <= pixel < start +
   * length; for example, the pair (72100, 50) covers 72,120. An even length is assumed.
   */
  static boolean covers(int[] mask, int pixel) {
    for (int i = 0; i < mask.length; i += 2) {
      if (mask[i] <= pixel && pixel < mask[i] + mask[i + 1]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first media whose description matches exactly, in the order the server's map
   * gives, or null if none does.
   */
  private static Media mediaWith(String description) {
    synchronized (server()) {
      for (Media m : server().media.values()) {
        if (m.getDescription().equals(description)) {
          return m;
        }
      }
    }
    return null;
  }

  /** The device's back camera. */
  static void addCamera() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // Registers camera id 0 as back-facing with ShadowCamera.
    ShadowCamera.addCameraInfo(0, info);
  }

  private static ActivityController<CaptureVideoActivity> startCapture() {
    // The camera must be registered before the activity is built.
    addCamera();
    return Robolectric.buildActivity(CaptureVideoActivity.class,
        Intents.getCaptureVideoIntent(RuntimeEnvironment.getApplication(), false)).setup();
  }

  /** Records a take, writing the bytes the recorder would, and returns the editor it starts (if any). */
  private static IntentForResult record(CaptureVideoActivity capture, byte[] clip) throws Exception {
    // The first click starts a take. The bytes go into the activity's private mVideoFile, and the
    // second click ends the take.
    capture.findViewById(R.id.shutter_button).performClick();
    File file = ReflectionHelpers.getField(capture, "mVideoFile");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(clip);
    }
    capture.findViewById(R.id.shutter_button).performClick();
    // Null when the take started no activity, as with an empty clip.
    return shadowOf(capture).getNextStartedActivityForResult();
  }

  static byte[] clipBytes() throws Exception {
    try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.tutorial)) {
      // The tutorial raw resource serves as the clip's bytes; readAllBytes needs Java 9 or later.
      return in.readAllBytes();
    }
  }

  /** A finger stroke on the view from (x0, y0) to (x1, y1) in the given number of moves. */
  static void stroke(View view, int x0, int y0, int x1, int y1, int moves) {
    // The down event is at t, moves at t + 1 to t + moves, and the up event at t + moves + 1.
    // Integer division places the points: for 100 to 140 in 3 moves, x is 113, 126 and then 140.
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
    for (int i = 1; i <= moves; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
          x0 + (x1 - x0) * i / moves, y0 + (y1 - y0) * i / moves, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + moves + 1, MotionEvent.ACTION_UP, x1, y1, 0));
  }

  private static List<Integer> pendingIds() {
    List<Integer> ids = new ArrayList<>();
    try (Cursor c = PendingMediaTable.getPendingMedia(PictoreoApplication.getDb())) {
      while (c.moveToNext()) {
        // Column 0 is taken to be the row id; ids are collected in cursor order.
        ids.add(c.getInt(0));
      }
    }
    return ids;
  }
}
