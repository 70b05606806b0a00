package com.brilemex.pictoreo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.brilemex.pictoreo.model.Session;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Handle GCM messages here and do the appropriate steps.
 **/
public class GCMIntentService extends GCMBaseIntentService {

    public static final String TAG = "GCMIntentService";

    public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";
    public static final String GCM_PREFERENCES_KEY = "gcm";
    /** Holds the time of the last successful registration in milliseconds. */
    public static final String GCM_LAST_REGISTRATION_TIME = "last_registration";
    /** The registration id that the last successful registration sent. */
    public static final String GCM_REGISTERED_ID = "registered_id";

    public GCMIntentService() {
        super(GCM_PROJECT_ID);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Logger.d(TAG, "onUnregistered: " + registrationId);
        // Cleanup key from shared pref
        SharedPreferences prefs = context.getSharedPreferences(
                GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(GCM_LAST_REGISTRATION_TIME);
        editor.commit();
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        Logger.d(TAG, "onRegistered: " + registrationId);
        // Send registration request to the BE when needed.
        sendRegistration(registrationId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Logger.d(TAG, "onError: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Logger.d(TAG, "onRecoverableError: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Messages arriving while no valid session exists are dropped and not queued for later.
        if (!Session.isValid()) {
            Logger.e(TAG, "Ignoring push notification when offline.");
            return;
        }
        Notifications.addNotification(context, intent);
    }

    /**
     * Sends the registration request to our BE, but only if the id is new or the
     * last successful registration is older than 24 hours.
     */
    public static void sendRegistration(final String registrationId) {
        final Context context = PictoreoApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences(
                GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the difference is always above the window and the
        // first registration is always sent.
        long last = prefs.getLong(GCM_LAST_REGISTRATION_TIME, 0);
        // A failed request stores nothing, so the next call retries.
        if (registrationId.equals(prefs.getString(GCM_REGISTERED_ID, null))
                && System.currentTimeMillis() - last < DateUtils.DAY_IN_MILLIS) {
            // Send registration request only if we haven't already sent this id in the last 24
            // hours.
            Logger.d(TAG, "Ignoring registration request. We only send it once per 24h period");
        } else {
            Network.registerDevice(new Network.ResponseListener() {

                @Override
                public void onResponseReceived(com.brilemex.pictoreo.proto.Network.Response response) {
                    Logger.d(TAG, "Device registration succeeded");

                    // Update the registration time on success.
                    SharedPreferences prefs = context.getSharedPreferences(
                            GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(GCM_LAST_REGISTRATION_TIME, System.currentTimeMillis());
                    editor.putString(GCM_REGISTERED_ID, registrationId);
                    editor.commit();
                }

                @Override
                public void onError(String errorMessage) {
                    Logger.e(TAG, "Error registering device: " + errorMessage);
                }

                @Override
                public Context getContext() {
                    // This listener supplies no Context because it is static and may run outside
                    // any activity.
                    return null;
                }

                @Override
                public Intent getData() {
                    return null;
                }
            }, registrationId);
        }
    }
}
