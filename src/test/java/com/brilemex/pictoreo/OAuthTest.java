/*
 * Robolectric tests of OAuthActivity linking Facebook, Twitter and Tumblr accounts through the
 * server returned by server(). start() empties Session's set of connected services and builds the
 * activity for one service. connected() reads the server's stored connect request for a user and
 * service. For Facebook, the test answers the started login activity with an access token. For
 * Twitter and Tumblr, allow() fetches the provider page loaded in the WebView and sends its allow
 * link back to the activity as a new intent. The last test does the same through
 * SharePictoreoActivity's Twitter switch, and then confirms the follow offer.
 */
package com.brilemex.pictoreo;

import static com.brilemex.pictoreo.TestSupport.newName;
import static com.brilemex.pictoreo.TestSupport.server;
import static com.brilemex.pictoreo.TestSupport.signUp;
import static com.brilemex.pictoreo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Switch;

import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.proto.Network.ConnectOAuthRequest;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.OAuthService;
import com.brilemex.stubs.ServerStandIn;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
  /**
   * Emptying Session's service set first means a later contains() check can only pass on what this
   * run adds.
   */
  private static ActivityController<OAuthActivity> start(OAuthService service) {
    Session.updateOAuthServices(List.of());
    return Robolectric.buildActivity(OAuthActivity.class,
        Intents.getOAuthIntent(RuntimeEnvironment.getApplication(), service)).setup();
  }

  private static ConnectOAuthRequest connected(int userId, OAuthService service) {
    ServerStandIn server = server();
    synchronized (server) {
      // A user with no connections gets an empty map, so the result is null, not an exception.
      return server.oauth.getOrDefault(userId, Map.of()).get(service);
    }
  }

  /** Session's set as GetOAuthStatus (after sign-in, in the editor) fills it. */
  private static void waitForStatus(OAuthService service) throws Exception {
    // Empties the set and asks the server for the status again, so the wait only ends once the
    // server itself reports the service.
    Session.updateOAuthServices(List.of());
    Network.getOAuthStatus(null);
    waitFor(() -> Session.getOAuthServices().contains(service));
  }

  @Test
  public void facebookConnectsAndCancelLeavesItUnconnected() throws Exception {
    int me = signUp(newName("oa")).getId();

    OAuthActivity cancelled = start(OAuthService.FACEBOOK).get();
    IntentForResult login = shadowOf(cancelled).getNextStartedActivityForResult();
    // A cancelled login with no data finishes the activity and stores no connection, either on the
    // server or in Session.
    shadowOf(cancelled).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
    assertTrue(cancelled.isFinishing());
    assertNull(connected(me, OAuthService.FACEBOOK));
    assertFalse(Session.getOAuthServices().contains(OAuthService.FACEBOOK));

    OAuthActivity oauth = start(OAuthService.FACEBOOK).get();
    login = shadowOf(oauth).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_VIEW, login.intent.getAction());
    // The token given in the "access_token" extra is what the server stores as the request's
    // token.
    shadowOf(oauth).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token"));
    waitFor(oauth::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
    assertEquals("fb-token", connected(me, OAuthService.FACEBOOK).getToken());
    waitForStatus(OAuthService.FACEBOOK);
  }

  @Test
  public void twitterAndTumblrConnectThroughTheProvidersPage() throws Exception {
    int me = signUp(newName("oa")).getId();
    // Both services go through the same provider-page flow, and each one is checked on its own.
    for (OAuthService service : new OAuthService[] {OAuthService.TWITTER, OAuthService.TUMBLR}) {
      ActivityController<OAuthActivity> controller = start(service);
      OAuthActivity oauth = controller.get();
      allow(controller);

      waitFor(() -> connected(me, service) != null);
      ConnectOAuthRequest request = connected(me, service);
      ServerStandIn server = server();
      synchronized (server) {
        // The connect request's token must be an access token the server issued, and its secret
        // must match the secret the server holds.
        ServerStandIn.OAuthToken token = server.oauthTokens.get(request.getToken());
        assertTrue(token.access());
        assertEquals(token.secret(), request.getSecret());
      }
      waitFor(() -> Session.getOAuthServices().contains(service));
      assertTrue(oauth.isFinishing());
      waitForStatus(service);
    }
  }

  @Test
  public void aLinkTheServerRefusesIsNoSuccess() throws Exception {
    int me = signUp(newName("oa")).getId();
    ActivityController<OAuthActivity> controller = start(OAuthService.TWITTER);
    // While "connect_oauth" is refused, the link fails. The finally block removes the refusal so
    // later tests are not affected.
    server().refuse.add("connect_oauth");
    try {
      allow(controller);
      waitFor(controller.get()::isFinishing);
    } finally {
      server().refuse.remove("connect_oauth");
    }
    // A refused link ends with RESULT_CANCELED, and nothing is stored for the user.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    assertNull(connected(me, OAuthService.TWITTER));
  }

  /** The user allows the app on the provider's page, which sends the browser to the callback. */
  private static void allow(ActivityController<OAuthActivity> controller) throws Exception {
    // The activity's WebView is the first child of its content view.
    WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
    String page;
    // Reads the HTML of the last page the WebView loaded, straight from its URL.
    try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
      page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // The first group is the href of the element with id "allow". It is delivered as an
    // ACTION_VIEW new intent, the way the browser's redirect to the callback would reach the
    // activity.
    Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(page);
    assertTrue(allow.find());
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(allow.group(1))));
  }

  @Test
  public void shareSwitchConnectsTwitterThenOffersToFollow() throws Exception {
    int me = signUp(newName("oa")).getId();
    // With no services connected, turning the switch on has to start a connection first.
    Session.updateOAuthServices(List.of());
    SharePictoreoActivity share = Robolectric.buildActivity(SharePictoreoActivity.class,
        Intents.getSharePictoreoIntent(RuntimeEnvironment.getApplication(),
            CreateMediaRequest.getDefaultInstance(), 0)).setup().get();
    ((Switch) share.findViewById(R.id.share_twitter)).setChecked(true);
    // Checking the switch starts OAuthActivity for a result.
    IntentForResult connect = shadowOf(share).getNextStartedActivityForResult();
    assertEquals(OAuthActivity.class.getName(), connect.intent.getComponent().getClassName());

    // A RESULT_OK with no data stands for a completed connection. Idling the main looper then lets
    // the follow offer dialog appear under the tag "dialog" in the framework fragment manager.
    shadowOf(share).receiveResult(connect.intent, Activity.RESULT_OK, null);
    shadowOf(Looper.getMainLooper()).idle();
    View dialog = share.getFragmentManager().findFragmentByTag("dialog").getView();
    ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
    dialog.findViewById(R.id.confirmation).performClick();
    ServerStandIn server = server();
    waitFor(() -> {
      synchronized (server) {
        return server.twitterFollows.contains(me);
      }
    });
    // The switch stays on after the connection and the follow.
    assertTrue(((Switch) share.findViewById(R.id.share_twitter)).isChecked());
  }
}
