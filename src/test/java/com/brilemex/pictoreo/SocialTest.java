package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.TestSupport.newName;
import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static com.brilemex.pictoreo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.pictoreo.proto.Network.User;
import com.brilemex.stubs.ServerStandIn.Follow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Social tab (suggestions, search, follow buttons) and the profiles it opens. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
  @Test
  public void suggestionsOnOpenAndSearchByPartOfName() throws Exception {
    User bob = signUp(newName("bob"));
    User carl = signUp(newName("carl"));
    User me = signUp(newName("me"));
    HomeActivity home = openSocialTab();
    ListView list = home.findViewById(android.R.id.list);
    assertEquals(home.getString(R.string.suggested_users), text(home, R.id.list_title));
    // The signed-in user is not among the suggestions.
    assertFalse(names(list).contains(me.getUsername()));

    // Uses the part of bob's name from its second character up to its 'x'. The search must match
    // inside names, not just at their start.
    search(home, bob.getUsername().substring(1, bob.getUsername().indexOf('x')));
    waitFor(() -> names(list).contains(bob.getUsername()));
    assertFalse(names(list).contains(carl.getUsername()));
    assertEquals(home.getString(R.string.found_users), text(home, R.id.list_title));
  }

  @Test
  public void followThenUnfollowChangesBothProfiles() throws Exception {
    User bob = signUp(newName("bob"));
    User me = signUp(newName("me"));
    HomeActivity home = openSocialTab();
    ProfileActivity bobProfile = openProfile(home, search(home, bob), bob.getUsername());
    // bob was just created, so he has no followers.
    assertEquals("0", count(bobProfile, R.id.followers_button));

    bobProfile.findViewById(R.id.follow_button).performClick();
    waitFor(() -> follows(me, bob));
    assertEquals(home.getString(R.string.following), text(bobProfile, R.id.follow_button));

    // One's own profile counts the follow and lists bob, whose profile then counts and lists me.
    home.findViewById(R.id.profile_button).performClick();
    // Runs the tasks already posted without moving the clock.
    idle(0);
    waitFor(() -> "1".equals(count(home, R.id.following_button)));
    home.findViewById(R.id.following_button).performClick();
    idle(0);
    ListView following = home.findViewById(android.R.id.list);
    waitFor(() -> names(following).contains(bob.getUsername()));
    ProfileActivity bobAgain = openProfile(home, following, bob.getUsername());
    assertEquals("1", count(bobAgain, R.id.followers_button));
    bobAgain.findViewById(R.id.followers_button).performClick();
    idle(0);
    ListView followers = bobAgain.findViewById(android.R.id.list);
    waitFor(() -> names(followers).contains(me.getUsername()));

    idle(1100);
    bobProfile.findViewById(R.id.follow_button).performClick();
    waitFor(() -> !follows(me, bob));
    // Following again within 30 s is refused; after 30 s it is accepted.
    idle(1100);
    bobProfile.findViewById(R.id.follow_button).performClick();
    assertEquals(home.getString(R.string.toast_cannot_follow_yet), ShadowToast.getTextOfLatestToast());
    assertEquals(home.getString(R.string.follow), text(bobProfile, R.id.follow_button));

    bobAgain.findViewById(R.id.followers_button).performClick();
    // Tapping the tab again reloads bob's followers, now none.
    waitFor(() -> names(followers).isEmpty());
    assertEquals(home.getString(R.string.profile_other_no_followers), text(bobAgain, android.R.id.empty));
    idle(1100);
    home.findViewById(R.id.profile_button).performClick();
    idle(0);
    waitFor(() -> "0".equals(count(home, R.id.following_button)));

    // Together with the 1.1 s step since the unfollow, this passes the 30 s wait.
    idle(30000);
    bobProfile.findViewById(R.id.follow_button).performClick();
    waitFor(() -> follows(me, bob));
  }

  @Test
  public void followOnANarrowedSearchFollowsThatRow() throws Exception {
    signUp(newName("narrow"));
    User second = signUp(newName("narrowz"));
    User me = signUp(newName("me"));
    HomeActivity home = openSocialTab();
    ListView list = search(home, "narrow");
    // second must be in the second row, so that row's view is the one reused below.
    waitFor(() -> names(list).indexOf(second.getUsername()) == 1);
    // Laid out again as a device does, so the rows' views stay for reuse.
    idle(100);
    list.requestLayout();
    idle(100);
    // The narrowed list shows the same user in its first row, on the row that showed it second.
    search(home, second);
    waitFor(() -> names(list).size() == 1);
    idle(100);
    // getChildAt(0) is the first laid-out row, the view that showed second before.
    list.getChildAt(0).findViewById(R.id.follow_button).performClick();
    waitFor(() -> follows(me, second));
  }

  @Test
  public void anAnswerForTheQueryOrTabLeftIsNotShown() throws Exception {
    User bob = signUp(newName("bob"));
    User carl = signUp(newName("carl"));
    User me = signUp(newName("me"));
    HomeActivity home = openSocialTab();
    ListView list = home.findViewById(android.R.id.list);
    untilReplied("SearchUsers", () -> search(home, bob.getUsername()));
    // bob's reply is posted but not yet run. The query changes first, then idle(0) runs that
    // reply.
    synchronized (server()) {
      // Changed before bob's answer is shown: it doesn't replace the search for carl.
      ((EditText) home.findViewById(R.id.search)).setText(carl.getUsername());
      idle(0);
      assertFalse(names(list).contains(bob.getUsername()));
    }
    // One second covers the pause before carl's search is sent.
    idle(1000);
    waitFor(() -> names(list).contains(carl.getUsername()));
    assertFalse(names(list).contains(bob.getUsername()));

    // On one's profile, each friends tab shows its own list, also when the other tab's answer
    // comes in after the switch.
    synchronized (server()) {
      server().follows.add(new Follow(bob.getId(), me.getId()));
      server().follows.add(new Follow(me.getId(), carl.getId()));
    }
    home.findViewById(R.id.profile_button).performClick();
    idle(0);
    int[] tabs = {R.id.followers_button, R.id.following_button};
    String[] friends = {bob.getUsername(), carl.getUsername()};
    home.findViewById(tabs[0]).performClick();
    idle(0);
    waitFor(() -> names(home.findViewById(android.R.id.list)).equals(List.of(friends[0])));
    for (int i = 0; i < 2; i++) {
      int tab = tabs[i];
      // Each round taps a tab and waits until its reply is posted. It then switches to the other
      // tab before that reply runs on the main looper.
      untilReplied(i == 0 ? "GetFollowers" : "GetFollowing", () -> home.findViewById(tab).performClick());
      synchronized (server()) {
        home.findViewById(tabs[1 - i]).performClick();
        idle(0);
        assertFalse(names(home.findViewById(android.R.id.list)).contains(friends[i]));
      }
      String other = friends[1 - i];
      // In the end only the other tab's friend is listed.
      waitFor(() -> names(home.findViewById(android.R.id.list)).equals(List.of(other)));
    }
  }

  /**
   * Takes the step, then waits, without running the main looper, until the app's worker has
   * processed one more reply of the kind and posted it.
   */
  static void untilReplied(String kind, Runnable step) throws Exception {
    // Makes Log.isLoggable true for the tag at DEBUG, so log lines guarded by it are recorded.
    ShadowLog.setLoggable("PictoreoNetwork", Log.DEBUG);
    long before = replies(kind);
    step.run();
    // Gives up after 10 s.
    long end = System.currentTimeMillis() + 10000;
    // The main looper is not run here, so the reply stays posted and is not yet shown.
    while (replies(kind) == before) {
      assertTrue("Timed out waiting", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
    Thread.sleep(100);
  }

  private static long replies(String kind) {
    // Counts every matching line of the run. Only the difference between before and after matters.
    return ShadowLog.getLogsForTag("PictoreoNetwork").stream()
        .filter(log -> log.msg.startsWith("Processing responses") && log.msg.contains(kind)).count();
  }

  /**
   * Opens the Social tab and waits for its suggestions (the most followed users, so which ones
   * depends on the other tests).
   */
  static HomeActivity openSocialTab() throws Exception {
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    home.findViewById(R.id.social_button).performClick();
    idle(0);
    // Which users are suggested depends on other tests, so only a non-empty list is awaited.
    waitFor(() -> !names(home.findViewById(android.R.id.list)).isEmpty());
    return home;
  }

  /** Types text in the search field and waits out the pause before the search; returns the list. */
  static ListView search(HomeActivity home, String text) {
    ((EditText) home.findViewById(R.id.search)).setText(text);
    // Moves the main looper's clock one second, past the pause before the search is sent.
    idle(1000);
    return home.findViewById(android.R.id.list);
  }

  /** Searches for the user (the name up to '_', as the field takes letters and digits only). */
  static ListView search(HomeActivity home, User user) throws Exception {
    // The name must contain an 'x'; otherwise indexOf gives -1 and substring throws.
    ListView list = search(home, user.getUsername().substring(0, user.getUsername().indexOf('x')));
    waitFor(() -> names(list).contains(user.getUsername()));
    return list;
  }

  /** Taps the avatar of the named row, as the user opens a profile, and shows that profile. */
  static ProfileActivity openProfile(Activity host, ListView list, String name) throws Exception {
    // getView with no view to reuse builds the named row even when it is scrolled out of view.
    list.getAdapter().getView(names(list).indexOf(name), null, list).findViewById(R.id.photo).performClick();
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
        shadowOf(host).getNextStartedActivity()).setup().get();
    waitFor(() -> name.equals(text(profile, R.id.username)));
    return profile;
  }

  static boolean follows(User follower, User followed) {
    synchronized (server()) {
      return server().follows.contains(new Follow(follower.getId(), followed.getId()));
    }
  }

  static void idle(long ms) {
    // Moves the main looper's clock by ms and runs what falls due. With 0 it runs only tasks
    // already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The number a profile's side bar button shows. */
  static String count(Activity activity, int buttonId) {
    return ((TextView) activity.findViewById(buttonId).findViewById(R.id.large)).getText().toString();
  }

  /** The user names a list shows (all its rows, also those scrolled out of view). */
  static List<String> names(ListView list) {
    List<String> names = new ArrayList<>();
    // A list that is not shown gives an empty result. Items that are not users are skipped.
    for (int i = 0; list.isShown() && i < list.getAdapter().getCount(); i++) {
      if (list.getAdapter().getItem(i) instanceof User) {
        names.add(((User) list.getAdapter().getItem(i)).getUsername());
      }
    }
    return names;
  }
}
