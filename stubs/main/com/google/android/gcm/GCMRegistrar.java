// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), the push service's
// registration side. register makes a new registration id, keeps it in the app's preferences and
// hands it to <package>.GCMIntentService as a REGISTRATION intent; unregister clears it and hands
// the old id over as "unregistered".
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Pushes arrive as ordinary broadcasts here, so every device can take them.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException unless the manifest has a receiver for both GCM actions.
     */
    public static void checkManifest(Context context) {
        for (String action : new String[]{ACTION_REGISTRATION, ACTION_RECEIVE}) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver for " + action);
            }
        }
    }

    /**
     * Returns "" when the app is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        setRegistrationId(context, registrationId);
        context.startService(getServiceIntent(context)
                .putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    public static void unregister(Context context) {
        String registrationId = getRegistrationId(context);
        setRegistrationId(context, "");
        context.startService(getServiceIntent(context)
                .putExtra(EXTRA_UNREGISTERED, registrationId));
    }

    /**
     * Nothing is held for the context between calls.
     */
    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    static String getServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    private static Intent getServiceIntent(Context context) {
        return new Intent(ACTION_REGISTRATION).setClassName(context, getServiceClassName(context));
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
