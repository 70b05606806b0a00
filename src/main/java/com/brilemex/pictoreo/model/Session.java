/*
 * Keeps the login session id and three tutorial-completed flags in static fields, mirrored to a
 * private SharedPreferences file, plus an in-memory set of OAuth services. loadSession fills the
 * fields from disk at startup. Each setter updates its field first and writes to disk with a
 * synchronous commit only when given a Context. resetSession clears the file and the session
 * fields but leaves the OAuth set and sHasCreatedMedia untouched.
 */
package com.brilemex.pictoreo.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilemex.pictoreo.proto.Network;

import java.util.HashSet;
import java.util.List;

public class Session {
    public static boolean sHasCreatedMedia = false;
    private static final String LOGIN_SESSION_KEY = "login-session";
    private static final String LOGIN_SESSION_ID = "login-session-id";
    private static final String COMPLETED_TUTORIAL_ID = "completed-tutorial-id";
    private static final String PROFILE_TUTORIAL_ID = "profile-tutorial-id";
    private static final String LIGHTBOX_TUTORIAL_ID = "lightbox-tutorial-id";
    private static String sSessionId = null;
    private static boolean sCompletedTutorial = false;
    private static boolean sCompletedProfileTutorial = false;
    private static boolean sCompletedLightboxTutorial = false;
    /**
     * Held only in memory: nothing here saves or reloads it, and resetSession does not empty it.
     */
    private static HashSet<Network.OAuthService> sOauthServices = new HashSet<>();

    /**
     * Null (fresh or reset) and "" (loaded with no saved id) both count as invalid.
     */
    public static boolean isValid() {
        return sSessionId != null && sSessionId.length() > 0;
    }

    public static boolean hasCompletedTutorial() {
        return sCompletedTutorial;
    }

    public static boolean hasCompletedProfileTutorial() {
        return sCompletedProfileTutorial;
    }
    public static boolean hasCompletedLightboxTutorial() {
        return sCompletedLightboxTutorial;
    }

    /**
     * With a null context the flag lasts only for this process, since loadSession later reads
     * false back.
     */
    public static void setCompletedTutorial(Context context) {
        sCompletedTutorial = true;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(LOGIN_SESSION_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(COMPLETED_TUTORIAL_ID, sCompletedTutorial);
            editor.commit();
        }
    }

    public static void setCompletedProfileTutorial(Context context) {
        sCompletedProfileTutorial = true;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(LOGIN_SESSION_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PROFILE_TUTORIAL_ID, sCompletedProfileTutorial);
            editor.commit();
        }
    }

    public static void setCompletedLightboxTutorial(Context context) {
        sCompletedLightboxTutorial = true;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(LOGIN_SESSION_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(LIGHTBOX_TUTORIAL_ID, sCompletedLightboxTutorial);
            editor.commit();
        }
    }

    public static String getSessionId() {
        return sSessionId;
    }

    /**
     * Passing null stores null in memory and, with a context, putString(null) removes the key, so
     * a later loadSession yields "" and isValid stays false.
     */
    public static void setSessionId(Context context, String sessionId) {
        sSessionId = sessionId;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(LOGIN_SESSION_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LOGIN_SESSION_ID, sSessionId);
            editor.commit();
        }
    }

    /**
     * A null context leaves every field unchanged; missing keys read as "" and false, so a fresh
     * install loads an invalid session with no tutorials done.
     */
    public static void loadSession(Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(LOGIN_SESSION_KEY, Context.MODE_PRIVATE);
            sSessionId = preferences.getString(LOGIN_SESSION_ID, "");
            sCompletedTutorial = preferences.getBoolean(COMPLETED_TUTORIAL_ID, false);
            sCompletedProfileTutorial = preferences.getBoolean(PROFILE_TUTORIAL_ID, false);
            sCompletedLightboxTutorial = preferences.getBoolean(LIGHTBOX_TUTORIAL_ID, false);
        }
    }

    /**
     * Clears every key in the file, then resets the fields even when context is null, so the
     * session reads as invalid either way.
     */
    public static void resetSession(Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(LOGIN_SESSION_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        }

        sCompletedTutorial = false;
        sCompletedProfileTutorial = false;
        sCompletedLightboxTutorial = false;
        sSessionId = null;
    }

    /**
     * Copies the list into a new set, so later changes to the list do not show here; equal
     * services collapse into one, and a null list throws NullPointerException.
     */
    public static void updateOAuthServices(List<Network.OAuthService> oauthServices) {
        sOauthServices = new HashSet<>(oauthServices);
    }

    /**
     * Returns the live set rather than a copy, so caller changes show up here, while a later
     * updateOAuthServices swaps in a set the caller's reference does not see.
     */
    public static HashSet<Network.OAuthService> getOAuthServices() {
        return sOauthServices;
    }

    public static void addOAuthService(Network.OAuthService oAuthService) {
        if (!sOauthServices.contains(oAuthService)) {
            sOauthServices.add(oAuthService);
        }
    }
}
