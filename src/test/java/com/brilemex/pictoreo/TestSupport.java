package com.brilemex.pictoreo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.model.Users;
import com.brilemex.pictoreo.proto.Network.CreateUserRequest;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.User;
import com.brilemex.stubs.ServerStandIn;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared test steps: the server stand-in, waiting for replies that arrive on the main looper, and
 * a signed-in user.
 */
public final class TestSupport {
  /**
   * Appended to every name, so two calls in the same clock reading still differ.
   */
  private static int sUserCount = 0;

  public static ServerStandIn server() {
    return ServerStandIn.shared();
  }

  /** Runs the main looper until the condition holds; replies come from the app's worker threads. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    // Ten seconds at most; fail throws, which ends the loop.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        fail("Timed out waiting");
      }
      // Replies are posted to the main looper; idling it delivers those posted so far.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // One more pass runs whatever the reply that met the condition posted in turn.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * A user name no earlier test used, since the stand-in keeps its users for the whole run; letters
   * and digits only, as the forms accept.
   */
  public static String newName(String prefix) {
    // For example, prefix "tut", a clock part of 12345678 and a third call give "tut12345678x3";
    // the modulo keeps the clock part to eight digits at most.
    return prefix + System.nanoTime() % 100000000 + "x" + (++sUserCount);
  }

  /** Registers a new user through the app's Network and keeps the session as registration does. */
  public static User signUp(final String username) throws Exception {
    final Context context = RuntimeEnvironment.getApplication();
    // An array so the listener can hand the user back; it stays null until the reply arrives.
    final User[] self = new User[1];
    Network.createUser(CreateUserRequest.newBuilder().setUsername(username)
        .setEmail(username + "@mail.example").setPassword(username), new Network.ResponseListener() {
      @Override
      public void onResponseReceived(Response response) {
        Session.setSessionId(context, response.getCreateUser().getSid());
        Users.setSelf(context, response.getCreateUser().getUser());
        self[0] = response.getCreateUser().getUser();
      }

      @Override
      public void onError(String error) {
        fail(error);
      }

      @Override
      public Context getContext() {
        return null;
      }

      @Override
      public Intent getData() {
        return null;
      }
    });
    // The reply comes through the main looper, so it is idled here until the user is set.
    waitFor(() -> self[0] != null);
    return self[0];
  }
}
