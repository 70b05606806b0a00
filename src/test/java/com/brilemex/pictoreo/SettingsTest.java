/*
 * Checks SettingsActivity against ServerStandIn. A toggle flips its label and icon, is stored on
 * the server after the screen closes, and reaches a second device through Home's settings fetch. A
 * failed save puts the old value back and shows a toast. The about, feedback and sign-out buttons
 * start the expected screen, mail or dialog. assertShows compares a button's text with the
 * formatted on/off label, and stored reads the server's settings map under its lock.
 */
package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.TestSupport.newName;
import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static com.brilemex.pictoreo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brilemex.pictoreo.proto.Network.Setting;
import com.brilemex.pictoreo.proto.Network.Setting.SettingType;
import com.brilemex.stubs.ServerStandIn;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * The default preferences the app's settings are read from; the tests set, clear and check them
   * directly.
   */
  private final SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  /** The toggle's label, "<setting>: On/Off". */
  private static void assertShows(SettingsActivity activity, int id, int setting, boolean on) {
    // Expected text is settings_setting_status formatted with the setting's name and the On or Off
    // string.
    assertEquals(activity.getString(R.string.settings_setting_status, activity.getString(setting),
        activity.getString(on ? R.string.on : R.string.off)),
        ((TextView) activity.findViewById(id)).getText().toString());
  }

  /**
   * Returns null when the type has no stored setting. getOrDefault with an empty map also gives
   * null for a user with no settings at all, rather than throwing.
   */
  private static Setting stored(int userId, SettingType type) {
    ServerStandIn server = server();
    synchronized (server) {
      return server.settings.getOrDefault(userId, Map.of()).get(type);
    }
  }

  @Test
  public void toggleLeftOnServerReachesSecondDevice() throws Exception {
    int me = signUp(newName("set")).getId();
    ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    SettingsActivity settings = controller.get();
    // The toggle starts on.
    assertShows(settings, R.id.email_new_media_button, R.string.settings_new_media, true);
    settings.findViewById(R.id.email_new_media_button).performClick();
    assertShows(settings, R.id.email_new_media_button, R.string.settings_new_media, false);
    // Index 1 of getCompoundDrawables is the top drawable; its resource must switch to the "off"
    // icon.
    assertEquals(R.drawable.ic_settings_media_off, shadowOf(((TextView) settings.findViewById(
        R.id.email_new_media_button)).getCompoundDrawables()[1]).getCreatedFromResId());
    settings.findViewById(R.id.back_button).performClick();
    assertTrue(settings.isFinishing());
    // The test waits for the stored value only after the activity is destroyed.
    controller.pause().stop().destroy();
    waitFor(() -> stored(me, SettingType.EMAIL_NEW_MEDIA) != null);
    assertEquals(false, stored(me, SettingType.EMAIL_NEW_MEDIA).getValueBool());

    // A second device of the same user: fresh preferences, the home screen asks for the settings.
    prefs.edit().clear().commit();
    Robolectric.buildActivity(HomeActivity.class).setup();
    // Home's fetch writes each setting under its type's name.
    waitFor(() -> prefs.contains("EMAIL_NEW_MEDIA"));
    assertEquals(false, prefs.getBoolean("EMAIL_NEW_MEDIA", true));
    SettingsActivity second = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertShows(second, R.id.email_new_media_button, R.string.settings_new_media, false);
    // The push toggle for new media is unaffected by the email one.
    assertShows(second, R.id.notifications_new_media_button, R.string.settings_new_media, true);
  }

  @Test
  public void failedSaveRestoresOldValueAndTellsTheUser() throws Exception {
    signUp(newName("set"));
    prefs.edit().putBoolean("PUSH_NEW_COMMENT", true).commit(); // as the start's GetSettings leaves it
    server().drop.add("set_setting"); // a network failure; an HTTP error only gets toast_server_error
    // The try/finally removes the drop rule again, since the server is shared with the other
    // tests.
    try {
      ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
      controller.get().findViewById(R.id.notifications_new_comment_button).performClick();
      // The click changes the preference at once, before the save's outcome is known.
      assertEquals(false, prefs.getBoolean("PUSH_NEW_COMMENT", true));
      controller.pause();
      String error = controller.get().getString(R.string.settings_save_error);
      waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
      // After the error toast the value is back to true, the value before the click.
      assertEquals(true, prefs.getBoolean("PUSH_NEW_COMMENT", false));
    } finally {
      server().drop.remove("set_setting");
    }
  }

  @Test
  public void aboutFeedbackAndSignOutConfirmation() throws Exception {
    String name = newName("set");
    signUp(name);
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    settings.findViewById(R.id.about_button).performClick();
    Intent about = shadowOf(settings).getNextStartedActivity();
    assertEquals(SettingsAboutActivity.class.getName(), about.getComponent().getClassName());
    SettingsAboutActivity aboutScreen = Robolectric.buildActivity(SettingsAboutActivity.class, about).setup().get();
    // The about screen shows the app's version string.
    assertEquals("Version 1.0", ((TextView) aboutScreen.findViewById(R.id.version)).getText().toString());

    settings.findViewById(R.id.send_feedback_button).performClick();
    Intent mail = shadowOf(settings).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // The feedback mail goes to one fixed address, and its subject names the signed-up user and
    // the app version.
    assertEquals("support@photoapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback from " + name + " (app v1.0"));

    settings.findViewById(R.id.signout_button).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(settings.getString(R.string.signout_confirmation),
        shadowOf(dialog).getMessage().toString());
    // The dialog only asks; nothing starts until the user confirms.
    assertNull(shadowOf(settings).getNextStartedActivity());
  }
}
