package com.brilemex.pictoreo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.brilemex.pictoreo.Network.ResponseListener;
import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.proto.Network.ConnectOAuthRequest;
import com.brilemex.pictoreo.proto.Network.OAuthService;
import com.brilemex.pictoreo.proto.Network.Response;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * JavaScript is enabled on the WebView in onCreate so the providers' authorization pages can run.
 */
@SuppressLint("SetJavaScriptEnabled")
public class OAuthActivity extends ImpressionsActivity {
    private static final String TAG = "OAuthActivity";

    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String[] FACEBOOK_PERMISSIONS = new String[]{"publish_actions"};
    private static final String TWITTER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    private static final String TUMBLR_KEY = "YOUR_TUMBLR_CONSUMER_KEY";
    private static final String TUMBLR_SECRET = "YOUR_TUMBLR_CONSUMER_SECRET";

    /**
     * The base URL can be overridden with a JVM system property; the request, access and authorize
     * URLs below are built from it.
     */
    private static final String TWITTER_OAUTH_URL = System.getProperty("pictoreo.twitter_oauth_url", "https://api.twitter.com/oauth");
    private static final String TWITTER_REQUEST_TOKEN_URL = TWITTER_OAUTH_URL + "/request_token";
    private static final String TWITTER_ACCESS_TOKEN_URL = TWITTER_OAUTH_URL + "/access_token";
    private static final String TWITTER_AUTHORIZE_URL = TWITTER_OAUTH_URL + "/authorize";
    /**
     * onNewIntent recognises the redirect by this prefix, so it must match the callback sent with
     * the request token.
     */
    private static final String TWITTER_CALLBACK_URL = "app://twitter";

    private static final String TUMBLR_OAUTH_URL = System.getProperty("pictoreo.tumblr_oauth_url", "http://www.tumblr.com/oauth");
    private static final String TUMBLR_REQUEST_TOKEN_URL = TUMBLR_OAUTH_URL + "/request_token";
    private static final String TUMBLR_ACCESS_TOKEN_URL = TUMBLR_OAUTH_URL + "/access_token";
    private static final String TUMBLR_AUTHORIZE_URL = TUMBLR_OAUTH_URL + "/authorize/?theme=android";
    private static final String TUMBLR_CALLBACK_URL = "app://tumblr";

    private static final int REQUEST_CODE_FACEBOOK = 1;

    /**
     * OAuthService number from the intent, or -1 when it is absent; used again in onNewIntent to
     * label the access token sent to the server.
     */
    private int mServiceNumber;
    private WebView mWebview;
    /**
     * Set by startSignpostOauth and read in onNewIntent; the request token held by this pair is
     * needed to exchange the verifier.
     */
    private OAuthProvider mHttpOAuthProvider;
    private CommonsHttpOAuthConsumer mHttpOAuthConsumer;
    private Facebook mFacebook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebview = new WebView(this);
        mWebview.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebview);

        // Any value other than the three service numbers, including the -1 default, finishes the
        // activity at once.
        mServiceNumber = getIntent().getExtras().getInt("oauth_service", -1);
        switch (mServiceNumber) {
            case OAuthService.FACEBOOK_VALUE:
                authorizeFacebook();
                break;
            case OAuthService.TWITTER_VALUE:
                // Retrieving the request token is a network call, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startSignpostOauth(TWITTER_KEY, TWITTER_SECRET, TWITTER_REQUEST_TOKEN_URL,
                                TWITTER_ACCESS_TOKEN_URL, TWITTER_AUTHORIZE_URL, TWITTER_CALLBACK_URL);
                    }
                }).start();
                break;
            case OAuthService.TUMBLR_VALUE:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startSignpostOauth(TUMBLR_KEY, TUMBLR_SECRET, TUMBLR_REQUEST_TOKEN_URL,
                                TUMBLR_ACCESS_TOKEN_URL, TUMBLR_AUTHORIZE_URL, TUMBLR_CALLBACK_URL);
                    }
                }).start();
                break;
            default:
                Logger.e(TAG, "Cannot use OAuthActivity without specifying service");
                finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Facebook request code is forwarded; the SDK then calls the DialogListener
        // passed in authorizeFacebook.
        if (requestCode == REQUEST_CODE_FACEBOOK) {
            mFacebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    private void authorizeFacebook() {
        // Created lazily and kept, so onActivityResult hands the result to the same instance that
        // started authorization.
        if (mFacebook == null) {
            mFacebook = new Facebook(FACEBOOK_APP_ID);
        }
        mFacebook.authorize(this, FACEBOOK_PERMISSIONS, REQUEST_CODE_FACEBOOK, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // The Facebook access token is sent to the server; RESULT_OK is set and the
                // service recorded only after the server responds.
                ConnectOAuthRequest.Builder builder = ConnectOAuthRequest.newBuilder();
                builder.setService(OAuthService.FACEBOOK)
                        .setToken(values.getString("access_token"));
                Network.connectOAuth(new ResponseListener() {
                    @Override
                    public Context getContext() {
                        return OAuthActivity.this;
                    }

                    @Override
                    public void onResponseReceived(Response response) {
                        setResult(RESULT_OK);
                        Session.addOAuthService(OAuthService.FACEBOOK);
                        finish();
                    }

                    // On any failure or cancel the activity finishes without setting a result, so
                    // the caller sees the default RESULT_CANCELED.
                    @Override
                    public void onError(String error) {
                        Logger.e(TAG, "Error setting facebook oauth data: " + error);
                        finish();
                    }

                    @Override
                    public Intent getData() {
                        return null;
                    }
                }, builder);
            }

            @Override
            public void onFacebookError(FacebookError e) {
                Logger.e(TAG, "Couldn't login to Facebook: " + e.getLocalizedMessage());
                finish();
            }

            @Override
            public void onError(DialogError e) {
                Logger.e(TAG, "Couldn't login to Facebook: " + e.getLocalizedMessage());
                finish();
            }

            @Override
            public void onCancel() {
                Logger.e(TAG, "Cancelled Facebook authentication");
                finish();
            }
        });
    }

    /**
     * Runs on a worker thread. On success, the consumer and provider stay in fields for the
     * verifier exchange in onNewIntent; any exception is logged and finishes the activity.
     */
    private void startSignpostOauth(String key, String secret, String requestTokenUrl,
                                    String accessTokenUrl, String authorizeUrl, String callbackUrl) {
        try {
            mHttpOAuthConsumer = new CommonsHttpOAuthConsumer(key, secret);
            mHttpOAuthProvider = new CommonsHttpOAuthProvider(requestTokenUrl, accessTokenUrl, authorizeUrl);
            // Gets an unauthorized request token and returns the provider's authorization URL that
            // carries it.
            final String authUrl = mHttpOAuthProvider.retrieveRequestToken(mHttpOAuthConsumer, callbackUrl);

            Logger.d(TAG, "Loading " + authUrl + " for authorization");

            // The WebView must be used on the main thread, so loading the page is posted there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mWebview.loadUrl(authUrl);
                }
            });
        } catch (Exception e) {
            Logger.e(TAG, "Error authenticating", e);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        if (uri != null) {
            String uriStr = uri.toString();
            // Either callback prefix is accepted whichever service started the flow; the service
            // sent to the server comes from mServiceNumber.
            if (uriStr.startsWith(TWITTER_CALLBACK_URL) || uriStr.startsWith(TUMBLR_CALLBACK_URL)) {
                final String verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Network exchange of the verifier for the user's access token and
                            // secret, which signpost stores back on the consumer read below.
                            mHttpOAuthProvider.retrieveAccessToken(mHttpOAuthConsumer, verifier);

                            String userToken = mHttpOAuthConsumer.getToken();
                            String userSecret = mHttpOAuthConsumer.getTokenSecret();

                            ConnectOAuthRequest.Builder builder =
                                    ConnectOAuthRequest.newBuilder()
                                            .setSecret(userSecret)
                                            .setToken(userToken)
                                            .setService(OAuthService.valueOf(mServiceNumber));
                            Network.connectOAuth(new ResponseListener() {

                                @Override
                                public Context getContext() {
                                    return null;
                                }

                                @Override
                                public void onResponseReceived(Response response) {
                                    setResult(RESULT_OK);
                                    Session.addOAuthService(OAuthService.valueOf(mServiceNumber));
                                    finish();
                                }

                                @Override
                                public void onError(String error) {
                                    Logger.e(TAG, "Error setting oauth data: " + error);
                                    finish();
                                }

                                @Override
                                public Intent getData() {
                                    return null;
                                }
                            }, builder);
                        } catch (Exception e) {
                            Logger.e(TAG, "Error processing data intent", e);
                            finish();
                        }
                    }
                }).start();
            } else {
                Logger.d(TAG, "Unexpected url: " + uriStr);
            }
        } else {
            Logger.d(TAG, "Unexpected new intent");
        }
    }

    @Override
    protected String getTotalImpressionName() {
        return null;
    }

    @Override
    protected String getBackTimeImpressionName() {
        return null;
    }

    @Override
    protected String getBackClickImpressionName() {
        return null;
    }
}
