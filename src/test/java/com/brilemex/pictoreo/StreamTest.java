/*
 * Tests HomeActivity's Featured and Feed grids against ServerStandIn. Other users and media are
 * created through the server's own protocol: call posts a Requests batch to /data and returns the
 * first response; createMedia does storage auth, a PUT and CreateMedia; see raises a score with
 * view requests. Each test starts Home, then waits with waitUntil, which advances the main
 * looper's clock before every check. It reads the grid through ids and items, which walk the view
 * tree for MediaGridItem views. cachedFeatured reads the app's stored Featured rows from its
 * database.
 */
package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.TestSupport.newName;
import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static com.brilemex.pictoreo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.proto.Network.CreateFollowRequest;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.CreateMediaSeenRequest;
import com.brilemex.pictoreo.proto.Network.CreateUserRequest;
import com.brilemex.pictoreo.proto.Network.CreateUserResponse;
import com.brilemex.pictoreo.proto.Network.GetMediaResponse;
import com.brilemex.pictoreo.proto.Network.GetStorageAuthRequest;
import com.brilemex.pictoreo.proto.Network.GetStorageAuthResponse;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.MediaType;
import com.brilemex.pictoreo.proto.Network.Request;
import com.brilemex.pictoreo.proto.Network.Requests;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.Responses;
import com.brilemex.pictoreo.widget.MediaGridItem;
import com.brilemex.pictoreo.widget.MediaGridView;
import com.brilemex.pictoreo.widget.PullToRefresh;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 5 (issue 13): the Featured and Feed grids of HomeActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

  @Test
  public void featuredListsMediaByScoreAndShowsTheCachedRowsAfterARestart() throws Exception {
    signUp(newName("feat"));
    // Two of the three media belong to another user, so Featured is shown to list media from
    // others too.
    String other = otherUser().getSid();
    Media low = createMedia(other);
    Media high = createMedia(Session.getSessionId());
    Media mid = createMedia(other);
    // Views give the scores high 300 > mid 200 > low 100, whatever the creation order.
    see(high, 300);
    see(mid, 200);
    see(low, 100);
    List<Long> expected = Arrays.asList(high.getId(), mid.getId(), low.getId());

    ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
    waitUntil(() -> ids(first.get()).containsAll(expected));
    assertInScoreOrder(first.get(), expected);
    // The rows must be in featured_stream before the activity is destroyed, so the next start can
    // show them.
    waitUntil(() -> cachedFeatured().containsAll(expected));
    first.pause().stop().destroy();

    // The next visit shows the stored rows even though the server does not answer.
    server().refuse.add("get_stream");
    try {
      HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
      waitUntil(() -> ids(again).containsAll(expected));
      assertInScoreOrder(again, expected);
    } finally {
      server().refuse.remove("get_stream");
    }

    // Once the server answers, the stored rows take the page's order and its fresh scores.
    see(low, 500);
    HomeActivity answered = Robolectric.buildActivity(HomeActivity.class).setup().get();
    List<Long> reordered = Arrays.asList(low.getId(), high.getId(), mid.getId());
    // Also requires low before high, since the stored rows in their old order may show before the
    // answer arrives.
    waitUntil(() -> ids(answered).containsAll(reordered)
        && ids(answered).indexOf(low.getId()) < ids(answered).indexOf(high.getId()));
    assertInScoreOrder(answered, reordered);
  }

  @Test
  public void feedListsFollowedAndOwnMediaNewestFirstRefreshesAndOpensTheLightbox()
      throws Exception {
    signUp(newName("feed"));
    String me = Session.getSessionId();
    CreateUserResponse followed = otherUser();
    String stranger = otherUser().getSid();
    // Makes "me" follow the second user; the third user stays a stranger.
    call(me, Request.newBuilder().setCreateFollow(
        CreateFollowRequest.newBuilder().setFollowUserId(followed.getUser().getId())));
    // Created in the order a1, m1, stranger, a2. The feed shows only followed and own media,
    // newest first: a2, m1, a1.
    long a1 = createMedia(followed.getSid()).getId();
    long m1 = createMedia(me).getId();
    createMedia(stranger);
    long a2 = createMedia(followed.getSid()).getId();

    HomeActivity home = startFeed();
    waitUntil(() -> ids(home).equals(Arrays.asList(a2, m1, a1)));

    // Pull to refresh brings a new media to the top; a layout while it refreshes keeps it open.
    long a3 = createMedia(followed.getSid()).getId();
    PullToRefresh pull = home.findViewById(R.id.pull_to_refresh);
    synchronized (server()) {
      pullToRefresh(pull);
      SocialTest.idle(500);
      // After 500 ms the pull is open; the layout requested below must not change its offset.
      int open = pull.getCurrentRefreshOffset();
      assertTrue(open > 0);
      pull.requestLayout();
      SocialTest.idle(100);
      assertEquals(open, pull.getCurrentRefreshOffset());
    }
    // The refresh adds a3 above the rows already shown.
    waitUntil(() -> ids(home).equals(Arrays.asList(a3, a2, m1, a1)));

    // A tap opens the lightbox on that item with the grid's medias.
    items(home).get(1).performClick();
    IntentForResult lightbox = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(LightboxActivity.class.getName(), lightbox.intent.getComponent().getClassName());
    // The tapped item's index, 1, which is a2 in the order a3, a2, m1, a1.
    assertEquals(1, lightbox.intent.getIntExtra(Intents.EXTRA_SELECTED_MEDIA_INDEX, -1));
    GetMediaResponse medias =
        (GetMediaResponse) lightbox.intent.getSerializableExtra(Intents.EXTRA_GET_MEDIA_RESPONSE);
    assertEquals(a2, medias.getMedia(1).getId());
    assertEquals(4, medias.getMediaCount());

    // The lightbox reports the media deleted: its item leaves the grid.
    shadowOf(home).receiveResult(lightbox.intent, Activity.RESULT_OK,
        Intents.getMediaDeletedIntent(a2));
    // Checked without waiting: the deleted result removes the item as it is delivered.
    assertEquals(Arrays.asList(a3, m1, a1), ids(home));

    // After a restart, a media shared since the stored rows comes in above them.
    long a4 = createMedia(followed.getSid()).getId();
    HomeActivity again = startFeed();
    waitUntil(() -> ids(again).contains(a4));
    // The new media is first, above the stored rows.
    assertEquals(a4, (long) ids(again).get(0));
  }

  @Test
  public void anEmptyFeedShowsTheEmptyViewAndOlderPagesLoadUntilThereAreNoMore()
      throws Exception {
    signUp(newName("pages"));
    HomeActivity empty = startFeed();
    waitUntil(() -> empty.findViewById(R.id.empty_text).isShown());
    assertEquals(empty.getString(R.string.empty_feed_text),
        ((TextView) empty.findViewById(R.id.empty_text)).getText().toString());
    assertEquals(0, items(empty).size());

    List<Long> mine = new ArrayList<Long>();
    // Each id is inserted at the front, so mine is newest first, the feed's order.
    for (int i = 0; i < 52; i++) {
      mine.add(0, createMedia(Session.getSessionId()).getId());
    }
    HomeActivity home = startFeed();
    // The first page holds 50 of the 52 media.
    waitUntil(() -> ids(home).size() == 50);
    assertEquals(mine.subList(0, 50), ids(home));
    MediaGridView grid = home.findViewById(R.id.media_grid);
    // Scrolling by one item's height is enough to make the grid load the older page with the last
    // 2.
    grid.scrollTo(0, grid.getChildAt(0).getHeight());
    waitUntil(() -> ids(home).size() == 52);
    assertEquals(mine, ids(home));
    // has_more was false: the loading view is gone.
    waitUntil(() -> !spinner(grid).isShown());
  }

  private static HomeActivity startFeed() {
    // Home started with this intent shows the Feed grid, where a plain start shows Featured; the
    // tests' expectations rely on this.
    Intent intent = Intents.getHomeIntent(RuntimeEnvironment.getApplication(), false, false, false, false);
    return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
  }

  /** Like TestSupport.waitFor, but lets the main looper's clock run (the grid posts with a delay). */
  private static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    // Each check first runs 50 ms of the main looper's clock, so delayed posts get to run.
    waitFor(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      return condition.call();
    });
  }

  /**
   * Checks the first three expected ids' relative order, then that every shown score is no higher
   * than the one before it.
   */
  private static void assertInScoreOrder(HomeActivity home, List<Long> expected) {
    List<Long> ids = ids(home);
    assertTrue(ids.indexOf(expected.get(0)) < ids.indexOf(expected.get(1)));
    assertTrue(ids.indexOf(expected.get(1)) < ids.indexOf(expected.get(2)));
    List<MediaGridItem> items = items(home);
    for (int i = 1; i < items.size(); i++) {
      assertTrue(items.get(i - 1).getMedia().getScore() >= items.get(i).getMedia().getScore());
    }
  }

  private static List<Long> cachedFeatured() {
    List<Long> ids = new ArrayList<Long>();
    // Reads the ids of the rows the app stored for Featured; try-with-resources closes the cursor.
    try (Cursor c = PictoreoApplication.getDb().rawQuery("SELECT media_id FROM featured_stream", null)) {
      while (c.moveToNext()) {
        ids.add(c.getLong(0));
      }
    }
    return ids;
  }

  /** The grid's items in order, as they are laid out in its rows. */
  static List<MediaGridItem> items(Activity activity) {
    List<MediaGridItem> items = new ArrayList<MediaGridItem>();
    collect(activity.findViewById(R.id.media_grid), items);
    return items;
  }

  /** The loading view's progress bar. */
  private static View spinner(View view) {
    // Depth-first: returns the first ProgressBar found, or null when there is none.
    if (view instanceof ProgressBar) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = spinner(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static void collect(View view, List<MediaGridItem> items) {
    // Does not descend into a MediaGridItem, so items nested inside one are not counted.
    if (view instanceof MediaGridItem) {
      items.add((MediaGridItem) view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), items);
      }
    }
  }

  static List<Long> ids(Activity activity) {
    List<Long> ids = new ArrayList<Long>();
    for (MediaGridItem item : items(activity)) {
      ids.add(item.getMedia().getId());
    }
    return ids;
  }

  /** A downward drag from the top, far enough to arm the refresh, then release. */
  private static void pullToRefresh(View view) {
    long t = SystemClock.uptimeMillis();
    // All events share one timestamp at x = 50. The drag goes from y 5 to 400 and is released
    // there.
    float[] ys = {5, 15, 400};
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, ys[1], 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, ys[2], 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, ys[2], 0));
  }

  /***** Other users and their media, through the server's protocol *****/

  private static CreateUserResponse otherUser() throws IOException {
    String name = newName("other");
    // The new user's password is its name; the response's sid is used as that user's session.
    return call(null, Request.newBuilder().setCreateUser(CreateUserRequest.newBuilder()
        .setUsername(name).setEmail(name + "@mail.example").setPassword(name))).getCreateUser();
  }

  /** As the app's upload does: storage auth, PUT the clip, CreateMedia with its url. */
  static Media createMedia(String sid) throws IOException {
    GetStorageAuthResponse auth = call(sid,
        Request.newBuilder().setGetStorageAuth(GetStorageAuthRequest.newBuilder())).getGetStorageAuth();
    // Puts three bytes to the upload URL; only the 200 status is checked, not the bytes.
    HttpURLConnection put = (HttpURLConnection) new URL(auth.getUploadUrl()).openConnection();
    put.setRequestMethod("PUT");
    put.setDoOutput(true);
    try (OutputStream out = put.getOutputStream()) {
      out.write(new byte[] {1, 2, 3});
    }
    assertEquals(200, put.getResponseCode());
    // CreateMedia gets the url from the storage auth, not the upload URL.
    return call(sid, Request.newBuilder().setCreateMedia(CreateMediaRequest.newBuilder()
        .setUrl(auth.getUrl()).setType(MediaType.CINEMAGRAPH))).getCreateMedia().getMedia();
  }

  /** Raises the media's score by views, one CreateMediaSeen each, in one batch. */
  private static void see(Media media, int times) throws IOException {
    // All the views go in one batch, so 300 views cost one HTTP request.
    Request.Builder[] seen = new Request.Builder[times];
    for (int i = 0; i < times; i++) {
      seen[i] = Request.newBuilder()
          .setCreateMediaSeen(CreateMediaSeenRequest.newBuilder().setMediaId(media.getId()));
    }
    call(Session.getSessionId(), seen);
  }

  /**
   * Numbers the requests 1 to n and sends no sid when sid is null, as for CreateUser. Only the
   * first response is returned; see discards the rest.
   */
  private static Response call(String sid, Request.Builder... requests) throws IOException {
    Requests.Builder batch = Requests.newBuilder();
    if (sid != null) {
      batch.setSid(sid);
    }
    for (int i = 0; i < requests.length; i++) {
      batch.addRequest(requests[i].setId(i + 1));
    }
    HttpURLConnection post = (HttpURLConnection) new URL(server().baseUrl + "/data").openConnection();
    post.setRequestMethod("POST");
    post.setDoOutput(true);
    try (OutputStream out = post.getOutputStream()) {
      batch.build().writeTo(out);
    }
    // Any status other than 200 fails the test before the body is parsed.
    assertEquals(200, post.getResponseCode());
    return Responses.parseFrom(post.getInputStream()).getResponse(0);
  }
}
