package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.TestSupport.newName;
import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static com.brilemex.pictoreo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brilemex.pictoreo.model.Medias;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.model.Users;
import com.brilemex.pictoreo.proto.Network.ConnectOAuthRequest;
import com.brilemex.pictoreo.proto.Network.OAuthService;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.User;
import com.brilemex.stubs.ServerStandIn;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Register, log in, forgot password, sign out, session expiry and server errors, from the launcher
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  private final Context mContext = RuntimeEnvironment.getApplication();

  /**
   * The app opens its database on a thread; until then getDb() gives the previous test's, closed at
   * its end (onTerminate).
   */

  @Test
  public void registerFromWelcomeSignsInAndGoesHome() throws Exception {
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    Session.updateOAuthServices(Collections.<OAuthService>emptyList());
    click(welcome, R.id.register_button);
    Intent register = shadowOf(welcome).getNextStartedActivityForResult().intent;
    RegistrationActivity registration =
        Robolectric.buildActivity(RegistrationActivity.class, register).setup().get();

    String name = newName("reg");
    fillRegistration(registration, name, name + "@mail.example");
    click(registration, R.id.register_button);
    waitFor(registration::isFinishing);

    assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
    // The session is kept for the next start.
    String sid = Session.getSessionId();
    Session.loadSession(mContext);
    assertEquals(sid, Session.getSessionId());
    assertEquals(name, Users.getSelf().getUsername());
    int id = Users.getSelf().getId();
    synchronized (server()) {
      assertEquals(id, (int) server().sessions.get(Session.getSessionId()));
      // 32 random hex digits, as the login's MD5 has, not derived from the name and email.
      assertTrue(server().passwords.get(id).matches("[0-9a-f]{32}"));
      assertNotEquals(Utility.convertToHexMd5(name + "_" + name + "@mail.example"), server().passwords.get(id));
      server().oauth.put(id, Map.of(OAuthService.TUMBLR, ConnectOAuthRequest.getDefaultInstance()));
    }

    shadowOf(welcome).receiveResult(register, Activity.RESULT_OK, null);
    assertEquals(HomeActivity.class.getName(),
        shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    assertTrue(welcome.isFinishing());
    // GetOAuthStatus went out after authentication and its answer is kept.
    waitFor(() -> Session.getOAuthServices().contains(OAuthService.TUMBLR));
  }

  @Test
  public void registerRefusesTakenNamesAndMissingTerms() throws Exception {
    String taken = newName("taken");
    signUp(taken);
    Session.resetSession(mContext);
    RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    TextView username = registration.findViewById(R.id.username);
    TextView email = registration.findViewById(R.id.email);

    // Without the terms nothing is sent.
    fillRegistration(registration, newName("fresh"), newName("fresh") + "@mail.example");
    ((CheckBox) registration.findViewById(R.id.agree_to_tos_checkbox)).setChecked(false);
    click(registration, R.id.register_button);
    assertEquals(registration.getString(R.string.toast_must_agree_to_tos), ShadowToast.getTextOfLatestToast());

    // CheckUser, sent on leaving each field, marks taken names before anything is submitted.
    fillRegistration(registration, taken, taken + "@mail.example");
    waitFor(() -> checked(registration, "mCheckedUsernames").containsKey(taken)
        && checked(registration, "mCheckedEmails").containsKey(taken + "@mail.example"));
    click(registration, R.id.register_button);
    assertEquals(registration.getString(R.string.toast_username_taken), username.getError().toString());
    assertEquals(registration.getString(R.string.toast_email_taken), email.getError().toString());

    // Names taken after CheckUser said they were free: CreateUser's errors 5 and 1.
    String late = newName("late");
    fillRegistration(registration, late, late + "@mail.example");
    waitFor(() -> checked(registration, "mCheckedUsernames").containsKey(late)
        && checked(registration, "mCheckedEmails").containsKey(late + "@mail.example"));
    signUp(late);
    Session.resetSession(mContext);
    username.setError(null);
    email.setError(null);
    click(registration, R.id.register_button);
    waitFor(() -> username.getError() != null && email.getError() != null);
    assertEquals(registration.getString(R.string.toast_username_taken), username.getError().toString());
    assertEquals(registration.getString(R.string.toast_email_taken), email.getError().toString());
    assertFalse(registration.isFinishing());
    assertFalse(Session.isValid());
  }

  @Test
  public void logInByNameOrEmailThenNextStartSkipsWelcome() throws Exception {
    String name = newName("login");
    User user = signUp(name);
    synchronized (server()) {
      server().passwords.put(user.getId(), Utility.convertToHexMd5("secret1"));
    }
    Session.resetSession(mContext);

    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    click(welcome, R.id.login_button);
    Intent loginIntent = shadowOf(welcome).getNextStartedActivityForResult().intent;
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();

    logIn(login, name, "wrong-password");
    waitFor(() -> login.getString(R.string.toast_login_error).equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(Session.isValid());

    logIn(login, name, "secret1");
    waitFor(login::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    shadowOf(welcome).receiveResult(loginIntent, Activity.RESULT_OK, null);
    assertEquals(HomeActivity.class.getName(),
        shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

    // The next start finds the kept session and goes straight to Home.
    Session.loadSession(mContext);
    WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    assertTrue(again.isFinishing());
    assertEquals(HomeActivity.class.getName(),
        shadowOf(again).getNextStartedActivity().getComponent().getClassName());

    // The email works as the login name too.
    Session.resetSession(mContext);
    LoginActivity byEmail = Robolectric.buildActivity(LoginActivity.class).setup().get();
    logIn(byEmail, name + "@mail.example", "secret1");
    waitFor(byEmail::isFinishing);
    assertEquals(user.getId(), Users.getSelf().getId());
    synchronized (server()) {
      assertEquals(user.getId(), (int) server().sessions.get(Session.getSessionId()));
    }
  }

  @Test
  public void forgotPasswordAnswersEachAddress() throws Exception {
    String name = newName("forgot");
    signUp(name);
    Session.resetSession(mContext);
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    TextView username = login.findViewById(R.id.username);

    username.setText("not-an-address");
    click(login, R.id.forgot_password_button);
    assertEquals(login.getString(R.string.toast_forgot_password_invalid_email), ShadowToast.getTextOfLatestToast());

    username.setText(newName("nobody") + "@mail.example");
    click(login, R.id.forgot_password_button);
    waitFor(() -> login.getString(R.string.toast_forgot_password_login_not_found)
        .equals(ShadowToast.getTextOfLatestToast()));

    username.setText(name + "@mail.example");
    click(login, R.id.forgot_password_button);
    waitFor(() -> login.getString(R.string.toast_forgot_password_email_sent)
        .equals(ShadowToast.getTextOfLatestToast()));
    synchronized (server()) {
      assertTrue(server().passwordResets.contains(name + "@mail.example"));
    }
  }

  @Test
  public void signOutFromSettingsClearsEverythingAndShowsWelcome() throws Exception {
    User user = signUp(newName("signout"));
    Intent homeIntent = Intents.getHomeIntent(mContext, false, true, false, true);
    // The first start registers with push; the next one sends that registration to the server.
    Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
    ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
    waitFor(() -> devicesOf(user.getId()) == 1
        && !PreferenceManager.getDefaultSharedPreferences(mContext).getAll().isEmpty());
    File image = new File(Medias.IMAGES_FOLDER, "cached.jpg");
    assertTrue(image.createNewFile());

    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    click(settings, R.id.signout_button);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    home.newIntent(shadowOf(settings).getNextStartedActivity());

    waitFor(() -> devicesOf(user.getId()) == 0);
    assertFalse(Session.isValid());
    assertTrue(PreferenceManager.getDefaultSharedPreferences(mContext).getAll().isEmpty());
    assertFalse(image.exists());
    assertTrue(new File(Medias.IMAGES_FOLDER).isDirectory());
    assertEquals(0, DatabaseUtils.queryNumEntries(PictoreoApplication.getDb(), "user_table"));
    Intent welcomeIntent = shadowOf(home.get()).getNextStartedActivity();
    assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());
    assertTrue(home.get().isFinishing());

    // The next start stays on Welcome.
    Session.loadSession(mContext);
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    assertFalse(welcome.isFinishing());
    assertTrue(welcome.findViewById(R.id.login_button).isShown());
  }

  @Test
  public void serverErrorShowsToastAndExpiredSessionSignsOut() throws Exception {
    signUp(newName("expiry"));
    server().refuse.add("get_oauth_status");
    try {
      Robolectric.buildActivity(WelcomeActivity.class).setup();
      waitFor(() -> mContext.getString(R.string.toast_server_error).equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      server().refuse.remove("get_oauth_status");
    }
    assertTrue(Session.isValid());

    // The server forgets the session: the next start's GetOAuthStatus and a GetSettings get HTTP
    // 401; one sign-out starts.
    synchronized (server()) {
      server().sessions.remove(Session.getSessionId());
    }
    ShadowLog.setLoggable("PictoreoNetwork", Log.DEBUG);
    Robolectric.buildActivity(WelcomeActivity.class).setup();
    Network.getSettings(null);
    waitFor(() -> unauthorized() == 2);
    Intent[] signout = new Intent[1];
    waitFor(() -> (signout[0] = nextSignout()) != null);
    assertNull(nextSignout());
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signout[0]).create().get();
    assertFalse(Session.isValid());
    assertEquals(WelcomeActivity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    // The sign-out's own requests (GetSettings, UnregisterDevices) get 401 too; they don't start
    // it again.
    waitFor(() -> unauthorized() == 4);
    assertNull(nextSignout());
  }

  @Test
  public void aReplyReachesItsListenerWhichIsThenDropped() throws Exception {
    signUp(newName("heard"));
    int[] heard = {0};
    int id = Network.getSettings(new Network.ResponseListener() {
      @Override public void onResponseReceived(Response response) { heard[0]++; }
      @Override public void onError(String error) {}
      @Override public Context getContext() { return null; }
      @Override public Intent getData() { return null; }
    });
    waitFor(() -> heard[0] == 1);
    SparseArray<?> listeners = ReflectionHelpers.getStaticField(Network.class, "sResponseListeners");
    synchronized (listeners) {
      assertNull(listeners.get(id));
    }
  }

  private static long unauthorized() {
    return ShadowLog.getLogsForTag("PictoreoNetwork").stream()
        .filter(log -> log.msg.startsWith("(401)")).count();
  }

  /** The next sign-out intent the app started, skipping other starts; null if none. */
  private static Intent nextSignout() {
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
      if (intent.getBooleanExtra(Intents.EXTRA_SIGNOUT, false)) {
        return intent;
      }
    }
    return null;
  }

  /** Types the name and the email, leaving each field as the user does, and agrees to the terms. */
  private static void fillRegistration(Activity registration, String name, String email) {
    TextView username = registration.findViewById(R.id.username);
    TextView emailView = registration.findViewById(R.id.email);
    username.requestFocus();
    username.setText(name);
    emailView.requestFocus();
    emailView.setText(email);
    registration.findViewById(R.id.agree_to_tos_checkbox).requestFocus();
    ((CheckBox) registration.findViewById(R.id.agree_to_tos_checkbox)).setChecked(true);
  }

  private static void logIn(Activity login, String name, String password) {
    ((TextView) login.findViewById(R.id.username)).setText(name);
    ((TextView) login.findViewById(R.id.password)).setText(password);
    click(login, R.id.login_button);
  }

  /** Clicks a view after the click throttle's second has passed. */
  private static void click(Activity activity, int id) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    View view = activity.findViewById(id);
    view.performClick();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Boolean> checked(RegistrationActivity registration, String field) throws Exception {
    java.lang.reflect.Field f = RegistrationActivity.class.getDeclaredField(field);
    f.setAccessible(true);
    return (Map<String, Boolean>) f.get(registration);
  }

  private static int devicesOf(int userId) {
    ServerStandIn server = server();
    synchronized (server) {
      int count = 0;
      for (ServerStandIn.Device device : server.devices) {
        if (device.userId() == userId) {
          count++;
        }
      }
      return count;
    }
  }
}
