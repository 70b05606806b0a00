package com.brilemex.pictoreo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.widget.ContentDrawer;
import com.brilemex.pictoreo.widget.MediaGridView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 5: the rules of MediaGridView and ContentDrawer that StreamTest does not already reach. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

  @Test
  public void theGridAsksForOlderMediaOnlyWhileThereAreSomeAndOnceAtATime() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    activity.setContentView(R.layout.media_grid_fragment);
    MediaGridView grid = activity.findViewById(R.id.media_grid);
    // An array so the listener lambda can count the requests.
    int[] asked = {0};
    grid.setOnLoadMoreListener(() -> asked[0]++);
    settle();
    // Without setHasOlderMedia(true) the grid never asks.
    assertEquals(0, asked[0]);

    grid.setHasOlderMedia(true);
    settle();
    // Still nothing until the newest page has been loaded.
    assertEquals(0, asked[0]);
    // Once the newest page arrived, empty here, the grid's end is near: older ones are asked for.
    grid.loadNewerMedias(Arrays.asList());
    settle();
    assertEquals(1, asked[0]);
    // Another layout while the request is pending asks nothing more.
    grid.requestLayout();
    settle();
    assertEquals(1, asked[0]);

    // The next page arrives and the bottom is still near: one more request.
    grid.loadOlderMedias(Arrays.asList(media(1), media(2)));
    settle();
    // Two small items still leave the bottom in view.
    assertEquals(2, asked[0]);

    // The last page said there are no more.
    grid.setHasOlderMedia(false);
    grid.loadOlderMedias(Arrays.asList(media(3)));
    settle();
    assertEquals(2, asked[0]);
  }

  @Test
  public void theDrawerOpensAndClosesAndADownwardDragClosesItOnlyWhenTheContentAllows() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    activity.setContentView(R.layout.lightbox_fragment);
    ContentDrawer drawer = activity.findViewById(R.id.drawer);
    boolean[] allowDown = {false};
    drawer.setDraggableContent(() -> allowDown[0]);
    settle();
    View content = drawer.getChildAt(0);
    // Translation at which only the closed size shows at the bottom; a drawer 800 high with 96
    // closed gives 704.
    float closed = drawer.getHeight() - drawer.getClosedSize();
    // Open, the content fills the drawer below its top offset.
    float open = drawer.getHeight() - content.getHeight();
    assertEquals(96, drawer.getClosedSize());
    assertEquals(closed, content.getTranslationY(), 0.5f);

    drawer.animateOpen();
    settle();
    assertEquals(open, content.getTranslationY(), 0.5f);

    // A downward drag over open content; the content does not allow it here, so the drawer stays
    // open.
    drag(drawer, 50, 300);
    settle();
    assertEquals(open, content.getTranslationY(), 0.5f);

    allowDown[0] = true;
    drag(drawer, 50, 300);
    settle();
    assertEquals(closed, content.getTranslationY(), 0.5f);

    // Dragged up by its visible part, it opens; close() shuts it at once.
    drag(drawer, closed + 20, 100);
    settle();
    assertEquals(open, content.getTranslationY(), 0.5f);
    drawer.close();
    // No settle is needed, since close() takes effect without animating.
    assertEquals(closed, content.getTranslationY(), 0.5f);
  }

  private static Media media(long id) {
    return Media.newBuilder().setId(id).setUrl("http://127.0.0.1:9/m" + id).setWidth(640)
        .setHeight(480).build();
  }

  private static void drag(View view, float fromY, float toY) {
    long t = SystemClock.uptimeMillis();
    // x is fixed at 100; only y moves.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
    for (int i = 1; i <= 4; i++) {
      // Four equal steps 20 ms apart, e.g. 50 to 300 gives 112.5, 175, 237.5 and 300; the up comes
      // at 100 ms.
      float y = fromY + (toY - fromY) * i / 4;
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, y, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
  }

  /** Runs layout passes and animations. */
  private static void settle() {
    // Half a second of main looper time, so layout passes and animations can finish.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }
}
