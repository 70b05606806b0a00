package com.brilemex.pictoreo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.Toast;

import com.brilemex.pictoreo.db.MediaCommentTable;
import com.brilemex.pictoreo.db.MediaTable;
import com.brilemex.pictoreo.db.UserTable;
import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.model.Users;
import com.brilemex.pictoreo.proto.Network.CheckUserRequest;
import com.brilemex.pictoreo.proto.Network.CheckUserResponse;
import com.brilemex.pictoreo.proto.Network.ConnectOAuthRequest;
import com.brilemex.pictoreo.proto.Network.ConnectOAuthResponse;
import com.brilemex.pictoreo.proto.Network.CreateFollowRequest;
import com.brilemex.pictoreo.proto.Network.CreateFollowResponse;
import com.brilemex.pictoreo.proto.Network.CreateMediaCommentRequest;
import com.brilemex.pictoreo.proto.Network.CreateMediaCommentResponse;
import com.brilemex.pictoreo.proto.Network.CreateMediaLikeRequest;
import com.brilemex.pictoreo.proto.Network.CreateMediaLikeResponse;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.CreateMediaResponse;
import com.brilemex.pictoreo.proto.Network.CreateMediaSeenRequest;
import com.brilemex.pictoreo.proto.Network.CreateMediaSeenResponse;
import com.brilemex.pictoreo.proto.Network.CreateMediaSpamRequest;
import com.brilemex.pictoreo.proto.Network.CreateMediaSpamResponse;
import com.brilemex.pictoreo.proto.Network.CreateUserRequest;
import com.brilemex.pictoreo.proto.Network.CreateUserResponse;
import com.brilemex.pictoreo.proto.Network.DeleteFollowRequest;
import com.brilemex.pictoreo.proto.Network.DeleteFollowResponse;
import com.brilemex.pictoreo.proto.Network.DeleteMediaLikeRequest;
import com.brilemex.pictoreo.proto.Network.DeleteMediaLikeResponse;
import com.brilemex.pictoreo.proto.Network.DeleteMediaRequest;
import com.brilemex.pictoreo.proto.Network.DeleteMediaResponse;
import com.brilemex.pictoreo.proto.Network.DeviceType;
import com.brilemex.pictoreo.proto.Network.EditUserRequest;
import com.brilemex.pictoreo.proto.Network.EditUserResponse;
import com.brilemex.pictoreo.proto.Network.FollowOnTwitterRequest;
import com.brilemex.pictoreo.proto.Network.FollowOnTwitterResponse;
import com.brilemex.pictoreo.proto.Network.ForgotPasswordRequest;
import com.brilemex.pictoreo.proto.Network.ForgotPasswordResponse;
import com.brilemex.pictoreo.proto.Network.GetFollowersRequest;
import com.brilemex.pictoreo.proto.Network.GetFollowersResponse;
import com.brilemex.pictoreo.proto.Network.GetFollowingRequest;
import com.brilemex.pictoreo.proto.Network.GetFollowingResponse;
import com.brilemex.pictoreo.proto.Network.GetOAuthStatusRequest;
import com.brilemex.pictoreo.proto.Network.GetOAuthStatusResponse;
import com.brilemex.pictoreo.proto.Network.GetSettingsRequest;
import com.brilemex.pictoreo.proto.Network.GetSettingsResponse;
import com.brilemex.pictoreo.proto.Network.GetStorageAuthRequest;
import com.brilemex.pictoreo.proto.Network.GetStorageAuthResponse;
import com.brilemex.pictoreo.proto.Network.GetStreamRequest;
import com.brilemex.pictoreo.proto.Network.GetStreamResponse;
import com.brilemex.pictoreo.proto.Network.ImpressionRequest;
import com.brilemex.pictoreo.proto.Network.KeyValuePair;
import com.brilemex.pictoreo.proto.Network.LoginUserRequest;
import com.brilemex.pictoreo.proto.Network.LoginUserResponse;
import com.brilemex.pictoreo.proto.Network.RegisterDeviceRequest;
import com.brilemex.pictoreo.proto.Network.RegisterDeviceResponse;
import com.brilemex.pictoreo.proto.Network.Request;
import com.brilemex.pictoreo.proto.Network.Requests;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.Responses;
import com.brilemex.pictoreo.proto.Network.SearchUsersRequest;
import com.brilemex.pictoreo.proto.Network.SearchUsersResponse;
import com.brilemex.pictoreo.proto.Network.SetSettingRequest;
import com.brilemex.pictoreo.proto.Network.SetSettingResponse;
import com.brilemex.pictoreo.proto.Network.Setting;
import com.brilemex.pictoreo.proto.Network.StreamType;
import com.brilemex.pictoreo.proto.Network.SystemMessage;
import com.brilemex.pictoreo.proto.Network.UnregisterDevicesRequest;
import com.brilemex.pictoreo.proto.Network.UnregisterDevicesResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Network {
    private static final String TAG = "PictoreoNetwork";
    private static final int MAX_REQUEST_THREADS = 5;

    /**
     * Pending listeners keyed by request id. Worker threads and callers both touch this map, so
     * every access synchronizes on the map itself. Entries are removed when their response is
     * processed, or in the failure path of doSendRequestsAsync.
     */
    private static SparseArray<ResponseListener> sResponseListeners = new SparseArray<ResponseListener>();
    /**
     * At most MAX_REQUEST_THREADS batches are in flight at once. Further batches wait in the
     * executor's queue.
     */
    private static ExecutorService sExecutor = Executors.newFixedThreadPool(MAX_REQUEST_THREADS);
    /**
     * Bound to the main looper so listener callbacks always run on the UI thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    private static int sNextRequestId = 1;

    public interface ResponseListener {
        public void onResponseReceived(Response response);
        public void onError(String error);
        /**
         * @return The context for this request.
         */
        public Context getContext();
        public Intent getData();
    }

    public interface ResponsesListener {
        public void onResponsesReceived(Responses responses);
        public void onError(String error);
        /**
         * @return The context for this request.
         */
        public Context getContext();
        public Intent getData();
    }

    /**
     * Synchronized so concurrent callers never get the same id. Ids start at 1 and increase by one
     * per request.
     */
    public static synchronized int getNextRequestId() {
        return sNextRequestId++;
    }
    /**
     * Send the request to the server and return the response
     *
     * @param requests The requests to send to the server
     * @return The HTTP response from the server
     * @throws IOException
     * @throws ClientProtocolException
     */
    private static HttpResponse sendHttpRequest(Requests.Builder requests,
            HttpClient httpclient, HttpPost httppost) throws IOException,
            ClientProtocolException {
        httppost.setHeader("content-type", "application/x-protobuf");
        // The batch is serialized only now, so anything added to the builder before this point is
        // included in the body.
        httppost.setEntity(new ByteArrayEntity(requests.build().toByteArray()));

        // elapsedRealtime is monotonic, so the measured latency is unaffected by wall-clock
        // changes. The value is in milliseconds and is narrowed to int.
        long startTime = SystemClock.elapsedRealtime();
        HttpResponse response = httpclient.execute(httppost);
        int latency = (int)(SystemClock.elapsedRealtime() - startTime);
        Impressions.recordTime("R_t_A", latency);

        return response;
    }

    /**
     * Do a synchronous request to the server. This blocks while the request is
     * sent, so it must not be called on the UI thread.
     * @param requests The request to send to the server.
     * @return The response from the server, or null on failure
     */
    private static Responses doSendRequestsSync(Requests.Builder requests) {
        // Starts as null so that every failure path returns null.
        Responses responses = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(Settings.SERVER_URL + "/data");

        try {
            HttpResponse response = sendHttpRequest(requests, httpclient, httppost);

            StatusLine status = response.getStatusLine();
            // Only 2xx statuses are parsed and processed. Anything else goes to handleServerError
            // and returns null. A parse failure also returns null through the catch.
            if (status.getStatusCode() >= 200 && status.getStatusCode() <= 299) {
                HttpEntity responseEntity = response.getEntity();
                responses = Responses.parseFrom(responseEntity.getContent());
                processResponses(responses);
            } else {
                responses = null;
                handleServerError(status);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception processing responeses", e);
            responses = null;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return responses;
    }

    /**
     * Send the requests to the server and process the responses. The responses are
     * passed on to the listeners registered through sendRequestAsync.
     * @param requests The requests to send to the server
     */
    private static void doSendRequestsAsync(Requests.Builder requests) {
        // A new client is created per batch; no connection state is shared between worker threads.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(Settings.SERVER_URL + "/data");

        try {
            HttpResponse response = sendHttpRequest(requests, httpclient, httppost);

            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() >= 200 && status.getStatusCode() <= 299) {
                HttpEntity responseEntity = response.getEntity();
                Responses responses = Responses.parseFrom(responseEntity.getContent());

                processResponses(responses);
            } else {
                handleServerError(status);
                // The listeners hear of it as of a failed request, below.
                throw new IOException("Server error " + status.getStatusCode());
            }
        } catch (final Exception e) {
            Logger.e(TAG, "Exception processing responeses", e);

            // The request failed. Notify listeners that there was a network error
            for (Request request : requests.getRequestList()) {
                final ResponseListener listener;
                synchronized (sResponseListeners) {
                    listener = sResponseListeners.get(request.getId());
                    sResponseListeners.delete(request.getId());
                }

                if (listener != null) {
                    // Errors are posted to the main looper, so listeners can touch UI without
                    // their own thread hop.
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError("Network error: " + e.toString());
                        }
                    });
                }
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    private static void handleServerError(final StatusLine status) {
        // On server error show a toast and log it for the dev
        Logger.d(TAG, "(" + status.getStatusCode() + ") " + status.getReasonPhrase() );

        final Context context = PictoreoApplication.getContext();

        // This runs on a worker thread, so the toast and the signout go through the main looper.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                // A 401 means the session is no longer accepted, so the user is sent through the signout
                // flow instead of being shown a toast.
                if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    /**
                     * The session is no longer valid so send the user to the signout flow.
                     */
                    // Only while a session is held, and it is dropped here: other requests refused
                    // with it, and the signout flow's own, get 401 too and start no second signout.
                    if (context != null && Session.isValid()) {
                        Session.resetSession(context);
                        // The application context needs a new task to start an activity.
                        context.startActivity(Intents.getSignoutIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } else {
                    // Show the user a message and ignore
                    Toast.makeText(context, context.getString(R.string.toast_server_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Log the responses
     */
    private static void logResponses(Responses responses) {
        StringBuilder sb = new StringBuilder();

        sb.append("Processing responses: ");

        for (Response response : responses.getResponseList()) {
            sb.append(String.format("(%s)", getResponsesName(response)));
        }

        Logger.d(TAG, sb.toString());
    }

    /**
     * Get the proper name for the response command. This will allow us to easily see
     * the proper name for what was requested
     *
     * @param response
     * @return The name of the response
     */
    public static String getResponsesName(Response response) {
        StringBuilder sb = new StringBuilder();

        if (response.hasCheckUser()) sb.append("CheckUser, ");
        if (response.hasConnectOauth()) sb.append("ConnectOauth, ");
        if (response.hasCreateFollow()) sb.append("CreateFollow, ");
        if (response.hasCreateMedia()) sb.append("CreateMedia, ");
        if (response.hasCreateMediaComment()) sb.append("CreateMediaComment, ");
        if (response.hasCreateMediaLike()) sb.append("CreateMediaLike, ");
        if (response.hasCreateMediaSeen()) sb.append("CreateMediaSeen, ");
        if (response.hasCreateMediaSpam()) sb.append("CreateMediaSpam, ");
        if (response.hasCreateUser()) sb.append("CreateUser, ");
        if (response.hasDeleteFollow()) sb.append("DeleteFollow, ");
        if (response.hasDeleteMediaLike()) sb.append("DeleteMediaLike, ");
        if (response.hasEditUser()) sb.append("EditUser, ");
        if (response.hasGetFollowers()) sb.append("GetFollowers, ");
        if (response.hasGetFollowing()) sb.append("GetFollowing, ");
        if (response.hasGetMedia()) sb.append("GetMedia, ");
        if (response.hasGetMediaLikes()) sb.append("GetMediaLikes, ");
        if (response.hasGetOauthStatus()) sb.append("GetOauthStatus, ");
        if (response.hasGetSettings()) sb.append("GetSettings, ");
        if (response.hasGetStorageAuth()) sb.append("GetStorageAuth, ");
        if (response.hasGetStream()) sb.append("GetStream, ");
        if (response.hasImpression()) sb.append("Impression, ");
        if (response.hasLoginUser()) sb.append("LoginUser, ");
        if (response.hasRegisterDevice()) sb.append("RegisterDevice, ");
        if (response.hasSearchUsers()) sb.append("SearchUsers, ");
        if (response.hasSetSetting()) sb.append("SetSetting, ");
        if (response.hasUnregisterDevices()) sb.append("UnregisterDevices, ");
        if (response.hasFollowOnTwitter()) sb.append("FollowOnTwitter, ");

        // Each matching field appends "Name, ", so the trailing two characters are cut. For
        // example, "CheckUser, LoginUser, " becomes "CheckUser, LoginUser". If no field is set,
        // the result is an empty string.
        return (sb.length() > 0) ? sb.substring(0, sb.length() - 2) : ""; // Strip off extra ', '
    }

    /**
     * Log the request
     */
    private static void logRequests(Requests.Builder requests) {
        StringBuilder sb = new StringBuilder();

        sb.append("Sending requests: ");

        for (Request request : requests.getRequestList()) {
            sb.append(String.format("(%s)", getRequestsName(request)));
        }

        Logger.d(TAG, sb.toString());
    }

    /**
     * Get the proper name for the request command. This will allow us to easily see
     * the proper name for what was requested
     *
     * @param request
     * @return The name of the request
     */
    public static String getRequestsName(Request request) {
        StringBuilder sb = new StringBuilder();

        if (request.hasCheckUser()) sb.append("CheckUser, ");
        if (request.hasConnectOauth()) sb.append("ConnectOauth, ");
        if (request.hasCreateFollow()) sb.append("CreateFollow, ");
        if (request.hasCreateMedia()) sb.append("CreateMedia, ");
        if (request.hasCreateMediaComment()) sb.append("CreateMediaComment, ");
        if (request.hasCreateMediaLike()) sb.append("CreateMediaLike, ");
        if (request.hasCreateMediaSeen()) sb.append("CreateMediaSeen, ");
        if (request.hasCreateMediaSpam()) sb.append("CreateMediaSpam, ");
        if (request.hasCreateUser()) sb.append("CreateUser, ");
        if (request.hasDeleteFollow()) sb.append("DeleteFollow, ");
        if (request.hasDeleteMediaLike()) sb.append("DeleteMediaLike, ");
        if (request.hasEditUser()) sb.append("EditUser, ");
        if (request.hasGetFollowers()) sb.append("GetFollowers, ");
        if (request.hasGetFollowing()) sb.append("GetFollowing, ");
        if (request.hasGetMedia()) sb.append("GetMedia, ");
        if (request.hasGetMediaLikes()) sb.append("GetMediaLikes, ");
        if (request.hasGetOauthStatus()) sb.append("GetOauthStatus, ");
        if (request.hasGetSettings()) sb.append("GetSettings, ");
        if (request.hasGetStorageAuth()) sb.append("GetStorageAuth, ");
        if (request.hasGetStream()) sb.append("GetStream, ");
        if (request.hasImpression()) sb.append("Impression, ");
        if (request.hasLoginUser()) sb.append("LoginUser, ");
        if (request.hasRegisterDevice()) sb.append("RegisterDevice, ");
        if (request.hasSearchUsers()) sb.append("SearchUsers, ");
        if (request.hasSetSetting()) sb.append("SetSetting, ");
        if (request.hasUnregisterDevices()) sb.append("UnregisterDevices, ");
        if (request.hasFollowOnTwitter()) sb.append("FollowOnTwitter, ");

        // Same trimming as getResponsesName: the trailing ", " is removed, and an empty string is
        // returned when no field is set.
        return (sb.length() > 0) ? sb.substring(0, sb.length() - 2) : ""; // Strip off extra ', '
    }

    /**
     * Add any piggyback requests to the list of requests.
     * @param requests The list of requests to send to the server
     */
    private static void addPiggybackRequests(Requests.Builder requests) {
        // Only add the impression request if we are logged in.
        if (Session.isValid()) {
            // Fetching impressions also resets them, so each batch of impressions is sent once. A
            // batch that fails to send is not put back.
            ImpressionRequest.Builder impressionRequestBuilder = Impressions.getImpressionsAndReset();

            // An empty impression batch adds no request, so requests are not padded with no-op
            // entries.
            if (impressionRequestBuilder.getImpressionCount() > 0) {
                // The impression request gets its own id but no listener. Its response is only
                // logged.
                requests.addRequest(createNextRequest().setImpression(impressionRequestBuilder));
            }
        }
    }

    /**
     * Do a synchronous request to the server. This blocks while the request is
     * sent, so it must not be called on the UI thread.
     * @param requests The request to send to the server.
     * @return The response from the server
     */
    private static Responses sendRequestsSync(Requests.Builder requests) {
        // Piggyback requests are added before logging so the log shows the batch exactly as sent.
        addPiggybackRequests(requests);

        logRequests(requests);

        return doSendRequestsSync(requests);
    }

    /**
     * Send the requests to the server in the background.
     * To register a listener, call sendRequestAsync with the request.
     * @param requests The requests to send to the server
     */
    private static void sendRequestsAsync(final Requests.Builder requests) {
        // Piggyback requests are added on the caller's thread before the batch is handed to the
        // executor.
        addPiggybackRequests(requests);

        logRequests(requests);

        // The builder is handed to the worker thread and built there at send time. Callers must
        // not change it after this call.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doSendRequestsAsync(requests);
            }
        });
    }

    private static Requests.Builder buildRequestsFor(Request.Builder request) {
        // Every batch carries the OS API level. The app version is added only if it could be read,
        // and the session id only while a session is valid.
        Requests.Builder requests = Requests.newBuilder()
                .addRequest(request)
                .setOsVersion(android.os.Build.VERSION.SDK_INT);

        Integer appVersion = Utility.getAppVersionCode();
        if (appVersion != null) {
            // Set the app version if it could be retrieved from the package
            requests.setAppVersion(appVersion);
        }

        if (Session.isValid()) {
            requests.setSid(Session.getSessionId());
        }

        return requests;
    }

    /**
     * Build a request and send it to the server synchronously.
     * @return The response from the server.
     */
    private static Responses sendRequestSync(Request.Builder request) {
        return sendRequestsSync(buildRequestsFor(request));
    }


    /**
     * Build a request and send it to the server asynchronously.
     * @param request The request to send to the server.
     * @param listener The response listener that will get the response.
     * @return The id of the request
     */
    private static int sendRequestAsync(Request.Builder request, ResponseListener listener) {
        // The listener is registered before the request is queued, so a response from the executor
        // cannot arrive before its listener is in the map.
        if (listener != null) {
            synchronized (sResponseListeners) {
                sResponseListeners.put(request.getId(), listener);
            }
        }

        sendRequestsAsync(buildRequestsFor(request));
        // The returned id is the one the server echoes back as requestId, which is how the
        // response finds its listener.
        return request.getId();
    }

    private static Request.Builder createNextRequest() {
        return Request.newBuilder().setId(getNextRequestId());
    }

    /**
     * Process the responses received. Fires events for the UI as well as writing to
     * the DB if anything is returned that needs to be persisted
     *
     * @param responses
     */
    private static void processResponses(Responses responses) {
        logResponses(responses);

        // Each response is handled in order, and the system message is handled last, after all
        // responses.
        for (Response response : responses.getResponseList()) {
            processResponse(response);
        }

        if (responses.hasSystemMessage()) {
            Logger.d(TAG, "Processing System Message!");
            processSystemMessage(responses.getSystemMessage());
        }
    }

    private static void processSystemMessage(SystemMessage systemMessage) {
        // Pass off the system message to the proper activity
        Context context = PictoreoApplication.getContext();

        Intent intent = Intents.getSystemMessageIntent(context, systemMessage);
        // The context comes from the application, not an activity, so starting an activity from it
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void processResponse(final Response response) {
        ResponseListener listener = null;

        /**
         * It's ok if we don't have a requestId. This just means there
         * was nothing needed directly from the user
         */
        if (response.hasRequestId()) {
            int requestId = response.getRequestId();

            synchronized(sResponseListeners) {
                // Each request gets one response, so its listener is removed here.
                listener = sResponseListeners.get(requestId);
                sResponseListeners.delete(requestId);
            }
        }

        // Process responses that we have to handle
        if (response.hasCreateUser()) processCreateUserResponse(listener, response.getCreateUser());
        if (response.hasGetStorageAuth()) processGetStorageAuthResponse(listener, response.getGetStorageAuth());
        if (response.hasLoginUser()) processLoginUserResponse(listener, response.getLoginUser());
        if (response.hasCreateMedia()) processCreateMediaResponse(listener, response.getCreateMedia());
        if (response.hasGetStream()) processGetStreamResponse(listener, response.getGetStream());
        if (response.hasGetOauthStatus()) processGetOAuthStatusResponse(listener, response.getGetOauthStatus());
        if (response.hasConnectOauth()) processConnectOAuthResponse(listener, response.getConnectOauth());
        if (response.hasSearchUsers()) processSearchUsersResponse(listener, response.getSearchUsers());
        if (response.hasCreateFollow()) processCreateFollowResponse(listener, response.getCreateFollow());
        if (response.hasDeleteFollow()) processDeleteFollowResponse(listener, response.getDeleteFollow());
        if (response.hasGetFollowers()) processGetFollowersResponse(listener, response.getGetFollowers());
        if (response.hasGetFollowing()) processGetFollowingResponse(listener, response.getGetFollowing());
        if (response.hasCreateMediaComment()) processCreateMediaCommentResponse(listener, response.getCreateMediaComment());
        if (response.hasCreateMediaLike()) processCreateMediaLikeResponse(listener, response.getCreateMediaLike());
        if (response.hasDeleteMediaLike()) processDeleteMediaLikeResponse(listener, response.getDeleteMediaLike());
        if (response.hasRegisterDevice()) processRegisterDeviceResponse(listener, response.getRegisterDevice());
        if (response.hasUnregisterDevices()) processUnregisterDevicesResponse(listener, response.getUnregisterDevices());
        if (response.hasCreateMediaSeen()) processCreateMediaSeenResponse(listener, response.getCreateMediaSeen());
        if (response.hasSetSetting()) processSetSettingResponse(listener, response.getSetSetting());
        if (response.hasGetSettings()) processGetSettingsResponse(listener, response.getGetSettings());
        if (response.hasCheckUser()) processCheckUserResponse(listener, response.getCheckUser());
        if (response.hasEditUser()) processEditUserResponse(listener, response.getEditUser());
        if (response.hasForgotPassword()) processForgotPasswordResponse(listener, response.getForgotPassword());
        if (response.hasCreateMediaSpam()) processCreateMediaSpamResponse(listener, response.getCreateMediaSpam());
        if (response.hasDeleteMedia()) processDeleteMediaResponse(listener, response.getDeleteMedia());
        if (response.hasFollowOnTwitter()) processFollowOnTwitterResponse(listener, response.getFollowOnTwitter());

        if (listener != null) {
            final ResponseListener listener1 = listener;

            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener1.onResponseReceived(response);
                }
            });
        }
    }

    /************************************************************************
     ***** Request Generators ****
     ************************************************************************/

    /**
     * Create a user
     * @param createUser
     * @return The id of the request
     */
    public static int createUser(CreateUserRequest.Builder createUser, ResponseListener listener) {
        Request.Builder request = createNextRequest();

        request.setCreateUser(createUser);

        return sendRequestAsync(request, listener);
    }

    private static void processCreateUserResponse(ResponseListener listener, CreateUserResponse response) {
        if (response.hasUser()) {
            // The listener's context is used when there is one; otherwise null is passed.
            Users.setSelf(listener != null ? listener.getContext() : null, response.getUser());
            UserTable.insert(response.getUser());
        }
    }

    /**
     * Get the storage authentication information
     * @return The storage authentication information
     */
    public static Responses getStorageAuthSync() {
        Request.Builder request = createNextRequest();

        request.setGetStorageAuth(GetStorageAuthRequest.newBuilder());

        return sendRequestSync(request);
    }

    /**
     * Request the storage authentication information
     * @return The id of the request
     */
    public static int getStorageAuth(ResponseListener listener) {
        Request.Builder request = createNextRequest();

        request.setGetStorageAuth(GetStorageAuthRequest.newBuilder());

        return sendRequestAsync(request, listener);
    }

    private static void processGetStorageAuthResponse(ResponseListener listener, GetStorageAuthResponse response) {
        // No-op
    }

    /**
     * Login a user
     * @param loginUser
     * @return The id of the request
     */
    public static int login(LoginUserRequest.Builder loginUser, ResponseListener listener) {
        Request.Builder request = createNextRequest();

        request.setLoginUser(loginUser);

        return sendRequestAsync(request, listener);
    }

    private static void processLoginUserResponse(ResponseListener listener, LoginUserResponse response) {
        if (response.hasUser()) {
            Users.setSelf(listener != null ? listener.getContext() : null, response.getUser());
            UserTable.insert(response.getUser());
        }

        // The session id from the response is stored, so later batches built by buildRequestsFor
        // carry it.
        Session.setSessionId(
                listener != null ? listener.getContext() : null, response.getSid());
    }

    public static Responses createMediaSync(CreateMediaRequest.Builder createMedia) {
        Request.Builder request = createNextRequest();

        request.setCreateMedia(createMedia);

        return sendRequestSync(request);
    }

    public static int createMediaAsync(CreateMediaRequest.Builder createMedia, ResponseListener listener) {
        Request.Builder request = createNextRequest();

        request.setCreateMedia(createMedia);

        return sendRequestAsync(request, listener);
    }

    private static void processCreateMediaResponse(ResponseListener listener, CreateMediaResponse response) {
        // No-op
    }

    /**
     * Get a stream
     * @param type The stream type to request
     * @param userId The user id to get the stream for
     * @param mediaId The media id to get the stream for
     * @param offset The offset used for pagination
     * @param limit The limit number of entries to return for the request
     * @return The id of the request
     */
    public static int getStreamAsync(StreamType type, Integer userId, Long mediaId,
            Integer offset, Integer limit, ResponseListener listener) {
        // Optional fields are set only when non-null, so the server sees them as absent rather
        // than as zero.
        GetStreamRequest.Builder getStream = GetStreamRequest.newBuilder().setType(type);

        if (userId != null) {
            getStream.setUserId(userId);
        }

        if (mediaId != null) {
            getStream.setMediaId(mediaId);
        }

        if (offset != null) {
            getStream.setOffset(offset);
        }

        if (limit != null) {
            getStream.setLimit(limit);
        }

        Request.Builder request = createNextRequest()
                .setGetStream(getStream);

        return sendRequestAsync(request, listener);
    }

    /**
     * Get a stream
     * @param type The stream type to request
     * @param userId The user id to get the stream for
     * @param mediaId The media id to get the stream for
     * @return The responses from the server
     */
    public static Responses getStreamSync(StreamType type, Integer userId, Long mediaId) {
        // Same as getStreamAsync without paging. Offset and limit are left unset, so the server
        // applies its own.
        GetStreamRequest.Builder getStream = GetStreamRequest.newBuilder().setType(type);

        if (userId != null) {
            getStream.setUserId(userId);
        }

        if (mediaId != null) {
            getStream.setMediaId(mediaId);
        }

        Request.Builder request = createNextRequest()
                .setGetStream(getStream);

        return sendRequestSync(request);
    }

    private static void processGetStreamResponse(ResponseListener listener, GetStreamResponse response) {
        Logger.d(TAG, "Adding " + response.getMediaList().size() + " medias to DB");

        // Media, comments and users are written in this order within one response.
        MediaTable.insert(response.getMediaList());

        Logger.d(TAG, "Adding " + response.getCommentList().size() + " comments to DB");

        MediaCommentTable.insert(response.getCommentList());
        UserTable.insert(response.getUserList());
    }

    public static int getOAuthStatus(ResponseListener listener) {
        Request.Builder request = createNextRequest()
                .setGetOauthStatus(GetOAuthStatusRequest.newBuilder());

        return sendRequestAsync(request, listener);
    }

    private static void processGetOAuthStatusResponse(ResponseListener listener, GetOAuthStatusResponse response) {
        Session.updateOAuthServices(response.getServiceList());
    }

    public static int connectOAuth(ResponseListener listener, ConnectOAuthRequest.Builder connectOAuth) {
        Request.Builder request = createNextRequest()
                .setConnectOauth(connectOAuth);

        return sendRequestAsync(request, listener);
    }

    private static void processConnectOAuthResponse(ResponseListener listener, ConnectOAuthResponse response) {
        // No-op
    }

    public static int searchUsers(ResponseListener listener, SearchUsersRequest.SearchType type, String query) {
        SearchUsersRequest.Builder searchUsers = SearchUsersRequest.newBuilder()
                .setType(type);

        // A null query leaves the field unset.
        if (query != null) {
            searchUsers.setQuery(query);
        }

        Request.Builder request = createNextRequest()
                .setSearchUsers(searchUsers);

        return sendRequestAsync(request, listener);
    }

    private static void processSearchUsersResponse(ResponseListener listener, SearchUsersResponse response) {
        UserTable.insert(response.getUserList());
    }

    public static int createFollow(ResponseListener listener, int userId) {
        Request.Builder request = createNextRequest()
                .setCreateFollow(CreateFollowRequest.newBuilder()
                        .setFollowUserId(userId));

        return sendRequestAsync(request, listener);
    }

    private static void processCreateFollowResponse(ResponseListener listener, CreateFollowResponse response) {
        // No-op
    }

    public static int deleteFollow(ResponseListener listener, int userId) {
        Request.Builder request = createNextRequest()
                .setDeleteFollow(DeleteFollowRequest.newBuilder()
                        .setUnfollowUserId(userId));

        return sendRequestAsync(request, listener);
    }

    private static void processDeleteFollowResponse(ResponseListener listener, DeleteFollowResponse response) {
        // No-op
    }

    public static int getFollowers(ResponseListener listener, int userId) {
        Request.Builder request = createNextRequest()
                .setGetFollowers(GetFollowersRequest.newBuilder()
                        .setUserId(userId));

        return sendRequestAsync(request, listener);
    }

    private static void processGetFollowersResponse(ResponseListener listener, GetFollowersResponse response) {
        UserTable.insert(response.getFollowerList());
    }

    public static int getFollowing(ResponseListener listener, int userId) {
        Request.Builder request = createNextRequest()
                .setGetFollowing(GetFollowingRequest.newBuilder()
                        .setUserId(userId));

        return sendRequestAsync(request, listener);
    }

    private static void processGetFollowingResponse(ResponseListener listener, GetFollowingResponse response) {
        UserTable.insert(response.getFollowingList());
    }

    public static int createMediaComment(ResponseListener listener, long mediaId, String comment) {
        Request.Builder request = createNextRequest()
                .setCreateMediaComment(CreateMediaCommentRequest.newBuilder()
                        .setMediaId(mediaId)
                        .setComment(comment));

        return sendRequestAsync(request, listener);
    }

    private static void processCreateMediaCommentResponse(ResponseListener listener, CreateMediaCommentResponse response) {
        // No-op
    }

    public static int createMediaLike(ResponseListener listener, long mediaId) {
        Request.Builder request = createNextRequest()
                .setCreateMediaLike(CreateMediaLikeRequest.newBuilder()
                        .setMediaId(mediaId));

        return sendRequestAsync(request, listener);
    }

    private static void processCreateMediaLikeResponse(ResponseListener listener, CreateMediaLikeResponse response) {
        // No-op
    }

    public static int deleteMediaLike(ResponseListener listener, long mediaId) {
        Request.Builder request = createNextRequest()
                .setDeleteMediaLike(DeleteMediaLikeRequest.newBuilder()
                        .setMediaId(mediaId));

        return sendRequestAsync(request, listener);
    }

    private static void processDeleteMediaLikeResponse(ResponseListener listener, DeleteMediaLikeResponse response) {
        // No-op
    }

    public static int createMediaSeen(ResponseListener listener, long mediaId) {
        Request.Builder request = createNextRequest()
                .setCreateMediaSeen(CreateMediaSeenRequest.newBuilder()
                        .setMediaId(mediaId));

        return sendRequestAsync(request, listener);
    }

    private static void processCreateMediaSeenResponse(ResponseListener listener, CreateMediaSeenResponse response) {
        // No-op
    }

    public static int setSettings(ResponseListener listener, List<Setting> settings) {
        Request.Builder request = createNextRequest()
                .setSetSetting(SetSettingRequest.newBuilder()
                        .addAllSetting(settings));

        return sendRequestAsync(request, listener);
    }

    private static void processSetSettingResponse(ResponseListener listener, SetSettingResponse response) {
        // No-op
    }

    public static int getSettings(ResponseListener listener) {
        Request.Builder request = createNextRequest()
                .setGetSettings(GetSettingsRequest.newBuilder());

        return sendRequestAsync(request, listener);
    }

    /**
     * Process the server response - update the shared preferences with the server settings
     * @param listener
     * @param response
     */
    private static void processGetSettingsResponse(ResponseListener listener, GetSettingsResponse response) {
        Context context = PictoreoApplication.getContext();

        // Without an application context the server settings are dropped.
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            for (Setting setting : response.getSettingList()) {
                if (setting.hasValueBool()) {
                    // The preference key is the setting type's enum name. Only the first present
                    // value of bool, int or string is stored, and a setting with none of them is
                    // skipped.
                    editor.putBoolean(setting.getType().name(), setting.getValueBool());
                } else if (setting.hasValueInt()) {
                    editor.putInt(setting.getType().name(), setting.getValueInt());
                } else if (setting.hasValueStr()) {
                    editor.putString(setting.getType().name(), setting.getValueStr());
                }
            }

            // apply writes asynchronously, so preferences read immediately after may not yet be on
            // disk.
            editor.apply();

            Logger.d(TAG, "Update settings with server data");
        }
    }

    /**
     * Get the information about the device to send to the server
     *
     * @return The list of device information to send
     */
    private static List<KeyValuePair> getDeviceInfo() {
        // The capacity matches the nine entries added below.
        List<KeyValuePair> list = new ArrayList<KeyValuePair>(9);

        list.add(KeyValuePair.newBuilder().setKey("BOOTLOADER").setValue(Build.BOOTLOADER).build());
        list.add(KeyValuePair.newBuilder().setKey("BRAND").setValue(Build.BRAND).build());
        list.add(KeyValuePair.newBuilder().setKey("CPU_ABI").setValue(Build.CPU_ABI).build());
        list.add(KeyValuePair.newBuilder().setKey("CPU_ABI2").setValue(Build.CPU_ABI2).build());
        list.add(KeyValuePair.newBuilder().setKey("DEVICE").setValue(Build.DEVICE).build());
        list.add(KeyValuePair.newBuilder().setKey("HARDWARE").setValue(Build.HARDWARE).build());
        list.add(KeyValuePair.newBuilder().setKey("MANUFACTURER").setValue(Build.MANUFACTURER).build());
        list.add(KeyValuePair.newBuilder().setKey("MODEL").setValue(Build.MODEL).build());
        list.add(KeyValuePair.newBuilder().setKey("PRODUCT").setValue(Build.PRODUCT).build());

        return list;
    }

    /**
     * Register a device
     * @return The id of the request
     */
    public static int registerDevice(ResponseListener listener, String regId) {
        Request.Builder request = createNextRequest()
                .setRegisterDevice(RegisterDeviceRequest.newBuilder()
                        .setRegistrationId(regId)
                        .setType(DeviceType.ANDROID)
                        .addAllDeviceInfo(getDeviceInfo()));

        return sendRequestAsync(request, listener);
    }

    private static void processRegisterDeviceResponse(ResponseListener listener, RegisterDeviceResponse response) {
        // No-op
    }

    /**
     * Unregister an Android device for the current user or a specific registration ID
     * @param listener The listener to call for the response
     * @param regId The registration ID to delete or null to delete all registration IDs for this account
     * @return The id of the request
     */
    public static int unregisterDevices(ResponseListener listener, String regId) {
        UnregisterDevicesRequest.Builder unregBuilder = UnregisterDevicesRequest.newBuilder()
                .setType(DeviceType.ANDROID);

        // A null regId leaves the id unset, which, per the javadoc, unregisters every Android
        // device of the account.
        if (regId != null) {
            unregBuilder.setRegistrationId(regId);
        }

        Request.Builder request = createNextRequest()
                .setUnregisterDevices(unregBuilder);

        return sendRequestAsync(request, listener);
    }

    private static void processUnregisterDevicesResponse(ResponseListener listener, UnregisterDevicesResponse response) {
        // No-op
    }

    public static int checkUser(ResponseListener listener, String username, String email) {
        // Username and email are each optional; only the non-null ones are sent.
        CheckUserRequest.Builder checkUser = CheckUserRequest.newBuilder();

        if (username != null) {
            checkUser.setUsername(username);
        }

        if (email != null) {
            checkUser.setEmail(email);
        }

        Request.Builder request = createNextRequest()
                .setCheckUser(checkUser);

        return sendRequestAsync(request, listener);
    }

    private static void processCheckUserResponse(ResponseListener listener, CheckUserResponse response) {
        // No-op
    }

    public static int editUser(ResponseListener listener, String avatarUrl) {
        Request.Builder request = createNextRequest()
                .setEditUser(EditUserRequest.newBuilder()
                        .setAvatarUrl(avatarUrl));

        return sendRequestAsync(request, listener);
    }

    private static void processEditUserResponse(ResponseListener listener, EditUserResponse response) {
        // No-op
    }

    public static int forgotPassword(ResponseListener listener, String email) {
        Request.Builder request = createNextRequest()
                .setForgotPassword(ForgotPasswordRequest.newBuilder()
                        .setEmail(email));

        return sendRequestAsync(request, listener);
    }

    private static void processForgotPasswordResponse(ResponseListener listener, ForgotPasswordResponse response) {
        // No-op
    }

    public static int createMediaAbuse(ResponseListener listener, long mediaId) {
        Request.Builder request = createNextRequest()
                .setCreateMediaSpam(CreateMediaSpamRequest.newBuilder()
                        .setMediaId(mediaId));

        return sendRequestAsync(request, listener);
    }

    private static void processCreateMediaSpamResponse(ResponseListener listener, CreateMediaSpamResponse response) {
        // No-op
    }

    public static int deleteMedia(ResponseListener listener, long mediaId) {
        Request.Builder request = createNextRequest()
                .setDeleteMedia(DeleteMediaRequest.newBuilder().setMediaId(mediaId));

        return sendRequestAsync(request, listener);
    }

    private static void processDeleteMediaResponse(ResponseListener listener, DeleteMediaResponse response) {
        // No-op
    }

    public static int followOnTwitter(ResponseListener listener) {
        Request.Builder request = createNextRequest()
                .setFollowOnTwitter(FollowOnTwitterRequest.newBuilder());

        return sendRequestAsync(request, listener);
    }

    private static void processFollowOnTwitterResponse(ResponseListener listener, FollowOnTwitterResponse response) {
        // No-op
    }

}
