/*
 * Robolectric tests of HomeActivity's tab bar and its capture logo, each run with a freshly
 * signed-up user. The first test clicks each tab button and uses assertTab to check that the hint
 * text and the fragment in main_fragment_container changed together. The second test taps the
 * pictoreo logo twice: before Session records the tutorial as done, and after. Each started
 * activity is read from the shadow's queue of started intents.
 */
package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.TestSupport.newName;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brilemex.pictoreo.camera.CaptureVideoActivity;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.model.Users;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: HomeActivity's tabs and its capture logo. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

  @Test
  public void theTabsSwitchTheFragmentAndTheHint() throws Exception {
    signUp(newName("home"));
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    // The activity opens on the featured tab before any button is clicked.
    assertTab(home, R.string.featured, FeaturedFragment.class);

    home.findViewById(R.id.feed_button).performClick();
    assertTab(home, R.string.feed, FeedFragment.class);
    home.findViewById(R.id.social_button).performClick();
    assertTab(home, R.string.social, SocialFragment.class);
    home.findViewById(R.id.profile_button).performClick();
    Fragment profile = assertTab(home, R.string.profile, ProfileFragment.class);
    // The profile tab is the signed-in user's own profile, so its fragment gets that user's id
    // under "user_id".
    assertEquals(Users.getSelf().getId(), profile.getArguments().getInt("user_id"));
    // Going back to featured shows that switching tabs works in every direction, not just away
    // from the first tab.
    home.findViewById(R.id.featured_button).performClick();
    assertTab(home, R.string.featured, FeaturedFragment.class);
  }

  @Test
  public void theCaptureLogoOpensTheTutorialEditorUntilTheTutorialIsDone() throws Exception {
    signUp(newName("capture"));
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    home.findViewById(R.id.pictoreo).performClick();
    Intent tutorial = shadowOf(home).getNextStartedActivity();
    assertEquals(EditPictoreoTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
    // The tutorial editor is given a path to a video file that already holds data.
    assertTrue(new File(tutorial.getStringExtra(Intents.EXTRA_VIDEO_PATH)).length() > 0);

    // What the tutorial editor records when the user finishes it.
    Session.setCompletedTutorial(home);
    // Moves the main looper's clock on two seconds, so work it scheduled within that time runs
    // before the second tap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    home.findViewById(R.id.pictoreo).performClick();
    assertEquals(CaptureVideoActivity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  /**
   * Returns the fragment it found, so a caller can go on to check that fragment's arguments.
   */
  private static Fragment assertTab(HomeActivity home, int hint, Class<? extends Fragment> shown) {
    // Runs what the click queued on the main looper; without this the hint and the fragment could
    // still be those of the previous tab.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(home.getString(hint), ((TextView) home.findViewById(R.id.hint_text)).getText().toString());
    Fragment fragment = home.getFragmentManager().findFragmentById(R.id.main_fragment_container);
    assertEquals(shown, fragment.getClass());
    return fragment;
  }
}
