// Stand-in for the Facebook Android SDK (com.facebook.android.Facebook), the sign-in service
// OAuthActivity connects through. authorize opens the login page for a result; the result's
// extras (with "access_token") come back to the listener through authorizeCallback.
package com.facebook.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class Facebook {
    private static final String LOGIN_URL = "https://m.facebook.com/dialog/oauth";
    private static final String TOKEN = "access_token";

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    private final String mAppId;
    private DialogListener mListener;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode,
            DialogListener listener) {
        mListener = listener;
        Uri uri = Uri.parse(LOGIN_URL).buildUpon()
                .appendQueryParameter("client_id", mAppId)
                .appendQueryParameter("scope", TextUtils.join(",", permissions))
                .appendQueryParameter("response_type", "token")
                .build();
        try {
            // This stub only opens the page through a view intent; the SDK's authorize first tries
            // sign-in through the installed Facebook app, then falls back to a dialog inside the
            // activity.
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), activityCode);
        } catch (ActivityNotFoundException e) {
            mListener.onError(new DialogError(e.getMessage()));
        }
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            mListener.onCancel();
        } else if (data == null || data.getStringExtra(TOKEN) == null) {
            mListener.onFacebookError(new FacebookError("No " + TOKEN + " in the login result"));
        } else {
            mListener.onComplete(new Bundle(data.getExtras()));
        }
    }
}
