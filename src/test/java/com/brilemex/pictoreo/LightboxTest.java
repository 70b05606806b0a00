/*
 * Robolectric tests of LightboxActivity against the server returned by TestSupport.server().
 * post() uploads clip bytes to storage, creates a cinemagraph media with the returned url, and
 * fetches that media's stream so the app's tables hold it before any screen opens. open() and
 * openController() build the lightbox from a lightbox intent and idle 400 ms. The tests then check
 * playback in a PictoreoGLView, the 3 s view count, sharing, swiping, download retry, liking, the
 * options dialog and deleting from the feed grid. Reads of the server's maps sit inside
 * synchronized (server()) blocks, and waitFor polls them until the app's requests have landed.
 */
package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.SocialTest.idle;
import static com.brilemex.pictoreo.SocialTest.text;
import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static com.brilemex.pictoreo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilemex.pictoreo.db.MediaTable;
import com.brilemex.pictoreo.opengl.PictoreoGLView;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.GetMediaResponse;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.MediaType;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.StreamType;
import com.brilemex.pictoreo.proto.Network.User;
import com.brilemex.pictoreo.widget.MediaGridItem;
import com.brilemex.pictoreo.widget.MediaGridView;
import com.brilemex.stubs.ServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The lightbox (job 6): a clip posted to the server stand-in, opened as the grid opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class LightboxTest {

  /** Posts the app's tutorial clip as the signed-in user, as UploadMediaService does, and loads it. */
  static Media post(String description) throws Exception {
    // Uses the clip bytes from CreateFlowTest, so the decoder has a real video to open.
    return post(description, CreateFlowTest.clipBytes());
  }

  static Media post(String description, byte[] bytes) throws Exception {
    // The bytes go to a temporary .mp4 file, because uploadFileToStorage takes a File and returns
    // the url that the create request then carries.
    File clip = File.createTempFile("clip", ".mp4");
    Files.write(clip.toPath(), bytes);
    String url = Utility.uploadFileToStorage(clip);
    // Only the first response is read, and the new media's id comes from its createMedia part.
    long id = Network.createMediaSync(CreateMediaRequest.newBuilder().setUrl(url)
        .setType(MediaType.CINEMAGRAPH).setDescription(description))
        .getResponse(0).getCreateMedia().getMedia().getId();
    // The stream reply puts the media and its owner into the app's tables, as a grid refresh does.
    for (Response r : Network.getStreamSync(StreamType.MEDIA, null, id).getResponseList()) {
      if (r.hasGetStream()) {
        return r.getGetStream().getMedia(0);
      }
    }
    throw new AssertionError("no stream");
  }

  /** Opens the lightbox on the medias as a grid does and waits for the first page's selection. */
  static Activity open(Media... medias) {
    return openController(medias).get();
  }

  static ActivityController<LightboxActivity> openController(Media... medias) {
    // The intent carries all the given medias and selects position 0, so the first media is the
    // page shown.
    Intent intent = Intents.getLightboxIntent(RuntimeEnvironment.getApplication(),
        GetMediaResponse.newBuilder().addAllMedia(Arrays.asList(medias)).build(), 0,
        false);
    ActivityController<LightboxActivity> controller =
        Robolectric.buildActivity(LightboxActivity.class, intent).setup();
    idle(400);
    // The controller is returned, not just the activity, so a test can recreate the screen.
    return controller;
  }

  @Test
  public void showsPlaysCountsSeenAndShares() throws Exception {
    User me = signUp(TestSupport.newName("lb"));
    final Media media = post("my first clip");
    final Activity activity = open(media);

    // The clip is downloaded from <url>_1.mp4 and opened into the GL view.
    final ViewGroup container = (ViewGroup) activity.findViewById(R.id.media_container);
    // The GL view is added only after the clip has been downloaded and opened, so the test polls
    // for it.
    waitFor(() -> container.getChildAt(0) instanceof PictoreoGLView);
    assertEquals(me.getUsername(), text(activity, R.id.username));
    assertEquals("my first clip", text(activity, R.id.description));

    // The view counts after 3 s on the page.
    idle(2900);
    synchronized (server()) {
      assertEquals(null, server().seen.get(media.getId()));
    }
    idle(200);
    waitFor(() -> {
      synchronized (server()) {
        return Integer.valueOf(1).equals(server().seen.get(media.getId()));
      }
    });
    // The screen's seen count follows the server's count of 1.
    assertEquals("1", text(activity, R.id.seen_count));

    activity.findViewById(R.id.share_button).performClick();
    // Sharing starts a chooser, and the actual ACTION_SEND intent is nested in its EXTRA_INTENT.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The shared text is the description, a space, and the media's share URL.
    assertEquals("my first clip " + media.getShareUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
    assertTrue(media.getShareUrl().startsWith(server().baseUrl + "/m/"));
  }

  @Test
  public void recreatedLightboxPlaysThePageItShows() throws Exception {
    signUp(TestSupport.newName("rc"));
    ActivityController<LightboxActivity> controller = openController(post("turned"));
    // Recreates the activity, then idles another 400 ms so the new instance selects and plays its
    // page like the first one did.
    controller.recreate();
    idle(400);
    ViewGroup container = (ViewGroup) controller.get().findViewById(R.id.media_container);
    waitFor(() -> container.getChildAt(0) instanceof PictoreoGLView);
  }

  @Test
  public void swipeMovesSeenAndLikeToTheNextPage() throws Exception {
    signUp(TestSupport.newName("sw"));
    final Media first = post("first");
    final Media second = post("second");
    Activity activity = open(first, second);

    // Leaving the first page before 3 s counts no view for it.
    ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
    // 3500 ms on the second page passes the 3 s threshold, so only the second media gets a view.
    idle(3500);
    // The like button acts on the current page, which is the second media.
    activity.findViewById(R.id.like_button).performClick();
    waitFor(() -> {
      synchronized (server()) {
        return Integer.valueOf(1).equals(server().seen.get(second.getId()))
            && server().likes.containsKey(second.getId());
      }
    });
    synchronized (server()) {
      assertEquals(null, server().seen.get(first.getId()));
      assertEquals(null, server().likes.get(first.getId()));
    }
  }

  @Test
  public void failedDownloadOffersRetry() throws Exception {
    signUp(TestSupport.newName("rt"));
    Media media = post("hard to get");
    // While "storage" is in the refuse set, the clip download fails. The finally block removes it
    // so that the retry, and later posts, can succeed.
    server().refuse.add("storage");
    final Activity activity;
    try {
      // The download is tried twice, then the retry button shows.
      activity = open(media);
      waitFor(() -> activity.findViewById(R.id.retry_load_media).getVisibility() == View.VISIBLE);
      // While the retry view shows, the loading view is hidden.
      assertEquals(View.GONE, activity.findViewById(R.id.load_media).getVisibility());
    } finally {
      server().refuse.remove("storage");
    }
    // The refusal has been lifted, so the retry downloads the clip and the GL view appears.
    activity.findViewById(R.id.retry_button).performClick();
    final ViewGroup container = (ViewGroup) activity.findViewById(R.id.media_container);
    waitFor(() -> container.getChildAt(0) instanceof PictoreoGLView);
    assertEquals(View.GONE, activity.findViewById(R.id.retry_load_media).getVisibility());

    // A download that the decoder can't open is tried twice as well.
    Activity broken = open(post("no clip", new byte[] {1, 2, 3}));
    waitFor(() -> broken.findViewById(R.id.retry_load_media).getVisibility() == View.VISIBLE);
  }

  @Test
  public void aMediaIdPastTheIntRangeFindsItsRow() throws Exception {
    signUp(TestSupport.newName("big"));
    Media media = post("big id").toBuilder().setId(5000000000L).build();
    MediaTable.insert(Arrays.asList(media.toBuilder().setLikeTotal(7).build()));
    Activity activity = open(media);
    waitFor(() -> "7".equals(text(activity, R.id.like_count)));
  }

  @Test
  public void likeThenUnlike() throws Exception {
    final User me = signUp(TestSupport.newName("lk"));
    final Media media = post("like me");
    Activity activity = open(media);
    View like = activity.findViewById(R.id.like_button);

    like.performClick();
    // The like updates the shown count and the table right away, while the server gets it later,
    // which is why the test polls for the server.
    assertEquals("1", text(activity, R.id.like_count));
    assertEquals(1, likeCountInTable(media.getId()));
    waitFor(() -> {
      synchronized (server()) {
        return server().likes.getOrDefault(media.getId(), Set.of()).contains(me.getId());
      }
    });

    // Moves the clock 1.1 s before the second tap, as options() also does before each tap on the
    // more button.
    idle(1100);
    like.performClick();
    assertEquals("0", text(activity, R.id.like_count));
    assertEquals(0, likeCountInTable(media.getId()));
    waitFor(() -> {
      synchronized (server()) {
        // Unliking removes the user from the media's set on the server but leaves the set in
        // place, so get() is not null here.
        return server().likes.get(media.getId()).isEmpty();
      }
    });
  }

  @Test
  public void optionsOnOthersMedia() throws Exception {
    // The owner signs up and posts. The next signUp then makes a second user, and the test opens
    // the lightbox as that viewer.
    final User owner = signUp(TestSupport.newName("own"));
    final Media media = post("not yours");
    final User me = signUp(TestSupport.newName("viewer"));
    Activity activity = open(media);

    // Report abuse, confirmed in the alert.
    options(activity).findViewById(R.id.report_abuse).performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
        .performClick();
    waitFor(() -> activity.getString(R.string.report_abuse_success)
        .equals(ShadowToast.getTextOfLatestToast()));
    synchronized (server()) {
      // A report is stored as a pair of media id and reporting user id.
      assertTrue(server().spamReports.contains(new ServerStandIn.Spam(media.getId(), me.getId())));
    }

    // Follow the owner; the entry is then gone.
    View dialog = options(activity);
    // The follow entry names the owner, using the follow_user string with the username.
    assertEquals(activity.getString(R.string.follow_user, owner.getUsername()),
        ((TextView) dialog.findViewById(R.id.follow_text)).getText().toString());
    dialog.findViewById(R.id.follow).performClick();
    waitFor(() -> {
      synchronized (server()) {
        return server().follows.contains(new ServerStandIn.Follow(me.getId(), owner.getId()));
      }
    });
    // The dialog is opened again so it is rebuilt. Now the follow entry is gone, and delete is
    // hidden because the media is not the viewer's.
    dialog = options(activity);
    assertEquals(View.GONE, dialog.findViewById(R.id.follow).getVisibility());
    assertEquals(View.GONE, dialog.findViewById(R.id.delete).getVisibility());

    // View the owner's profile.
    dialog.findViewById(R.id.view_profile).performClick();
    Intent profile = shadowOf(activity).getNextStartedActivity();
    assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    // The profile screen is started with the owner's id in EXTRA_USER_ID.
    assertEquals(owner.getId(), profile.getIntExtra(Intents.EXTRA_USER_ID, 0));
  }

  @Test
  public void deleteOwnMediaFromTheFeedGrid() throws Exception {
    signUp(TestSupport.newName("del"));
    final Media media = post("short lived");
    // Builds HomeActivity from a home intent with these flags and waits until its media_grid holds
    // the one media just posted.
    Activity home = Robolectric.buildActivity(HomeActivity.class,
        Intents.getHomeIntent(RuntimeEnvironment.getApplication(), false, false, true, false))
        .setup().get();
    final MediaGridView grid = (MediaGridView) home.findViewById(R.id.media_grid);
    waitFor(() -> grid.getMediaCount() == 1);
    clickFirstItem(grid);
    // The grid starts the lightbox for a result. The test builds LightboxActivity from that same
    // intent, so the result can later be matched to the request.
    Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
    Activity lightbox = Robolectric.buildActivity(LightboxActivity.class, request).setup().get();

    options(lightbox).findViewById(R.id.delete).performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
        .performClick();
    // Runs the main-looper work queued by the confirm click, after which the lightbox is
    // finishing.
    idle(0);
    assertTrue(lightbox.isFinishing());
    waitFor(() -> {
      synchronized (server()) {
        return !server().media.containsKey(media.getId());
      }
    });
    // The lightbox's result code and intent are handed to home by hand. Home's grid then drops the
    // deleted media, so its count goes from 1 to 0.
    shadowOf(home).receiveResult(request, shadowOf(lightbox).getResultCode(),
        shadowOf(lightbox).getResultIntent());
    assertEquals(0, grid.getMediaCount());
  }

  /**
   * Searches the views depth first in child order and clicks the first MediaGridItem. It returns
   * the result of that performClick, which is true when a click listener handled it; if no item is
   * found it returns false.
   */
  private static boolean clickFirstItem(View view) {
    if (view instanceof MediaGridItem) {
      return view.performClick();
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (clickFirstItem(((ViewGroup) view).getChildAt(i))) {
          return true;
        }
      }
    }
    return false;
  }

  /** Opens the options dialog from the "more" button and returns its view. */
  private static View options(Activity activity) {
    // Moves the clock 1.1 s before tapping more, as likeThenUnlike does before its second tap.
    idle(1100);
    activity.findViewById(R.id.more_button).performClick();
    idle(0);
    // The dialog is a support fragment tagged "dialog", so the activity is cast to
    // FragmentActivity to reach its support fragment manager.
    return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("dialog")
        .getView();
  }

  private static int likeCountInTable(long mediaId) {
    // The cursor is closed by try-with-resources. The assertion fails the test if there is no row
    // for the id.
    try (Cursor c = MediaTable.getMedia(PictoreoApplication.getDb(), mediaId)) {
      assertTrue(c.moveToFirst());
      return c.getInt(MediaTable.COLUMN_LIKE_COUNT_INDEX);
    }
  }
}
