package com.brilemex.pictoreo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brilemex.pictoreo.camera.CaptureVideoActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The tutorial editor, from Home's first capture tap to capture with the tutorial dialog. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

  @Test
  public void tutorialCompletesOnlyOnceTheTailIsBrushedAndDoneGoesToCapture() throws Exception {
    TestSupport.signUp(TestSupport.newName("tut"));
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    // With the tutorial not yet done, the first capture tap opens the tutorial editor.
    home.findViewById(R.id.pictoreo).performClick();
    Intent started = shadowOf(home).getNextStartedActivity();
    assertEquals(EditPictoreoTutorialActivity.class.getName(), started.getComponent().getClassName());

    ActivityController<EditPictoreoTutorialActivity> controller =
        Robolectric.buildActivity(EditPictoreoTutorialActivity.class, started).setup();
    EditPictoreoTutorialActivity tutorial = controller.get();
    View video = tutorial.findViewById(R.id.video_view);
    CreateFlowTest.startRendering(video);
    View done = tutorial.findViewById(R.id.next_button);

    // A long stroke away from the tail is not enough.
    CreateFlowTest.stroke(video, 20, 40, 700, 40, 100);
    // Two seconds, so that any delayed showing of the controls has run before the check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.GONE, done.getVisibility());

    // PIXEL_ON_TAIL (268835) is (275, 373) on the 720 pixel wide surface. A pause before the
    // controls show only puts them off until the screen is back.
    CreateFlowTest.stroke(video, 260, 373, 290, 373, 1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // The pause falls within the wait, before the controls have shown.
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.VISIBLE, done.getVisibility());
    // The tutorial has no filters: its button stays hidden with the other tools.
    assertFalse(tutorial.findViewById(R.id.filter_button).isShown());
    // Once Done shows, the dialog carries the second tutorial message.
    assertEquals(tutorial.getString(R.string.tutorial_msg2), dialogMessage());

    done.performClick();
    // Done closes the tutorial and starts capture.
    assertTrue(tutorial.isFinishing());
    Intent capture = shadowOf(tutorial).getNextStartedActivity();
    assertEquals(CaptureVideoActivity.class.getName(), capture.getComponent().getClassName());
    // Capture is set up only after a camera is added.
    CreateFlowTest.addCamera();
    Robolectric.buildActivity(CaptureVideoActivity.class, capture).setup();
    assertEquals(tutorial.getString(R.string.tutorial_capture_msg), dialogMessage());

    // Done for good: Home's capture tap now opens capture.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    home.findViewById(R.id.pictoreo).performClick();
    started = shadowOf(home).getNextStartedActivity();
    assertEquals(CaptureVideoActivity.class.getName(), started.getComponent().getClassName());
    // The extra defaults to true here, so false proves capture was told not to show the tutorial.
    assertFalse(started.getBooleanExtra("show_tutorial", true));
  }

  private static String dialogMessage() {
    // The most recent dialog shown, which is the tutorial's at each point it is called.
    Dialog dialog = ShadowDialog.getLatestDialog();
    return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
  }
}
