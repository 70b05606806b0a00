/*
 * Builds the intents the app uses to move between its screens and services and to hand photo work
 * to other apps. Explicit intents name a target activity or service and attach values under the
 * EXTRA_ constants, which receivers read back by the same keys; LightboxActivity, for example,
 * reads EXTRA_SHOW_TUTORIAL, EXTRA_SELECTED_MEDIA_INDEX, EXTRA_PENDING_REQUEST_ID and
 * EXTRA_GET_MEDIA_RESPONSE. Implicit intents target the camera, the content picker and the crop
 * action, and the last two share addGalleryIntentExtras for their square-crop settings. The class
 * holds no state, so its builders can be called in any order.
 */
package com.brilemex.pictoreo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import com.brilemex.pictoreo.camera.CaptureVideoActivity;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.GetMediaResponse;
import com.brilemex.pictoreo.proto.Network.Media;
import com.brilemex.pictoreo.proto.Network.OAuthService;
import com.brilemex.pictoreo.proto.Network.SystemMessage;

import java.io.File;

/**
 * Class containing Pictoreo-specific intent builders.
 */
public class Intents {
    /**
     * Keys written by getHomeIntent; HomeActivity is also reached through getShowProfileIntent,
     * getSignoutIntent and the single-media getLightboxIntent, so one activity serves several
     * entry points told apart by which of these extras are present.
     */
    public static final String EXTRA_CAPTURE = "capture";
    public static final String EXTRA_RESET_NOTIFICATIONS = "reset_notifications";
    public static final String EXTRA_REFRESH_FEED = "refresh_feed";
    public static final String EXTRA_NEW_SESSION = "new_session";
    public static final String EXTRA_SIGNOUT = "signout";

    /**
     * The sender and the receiver must use the same constant. Changing a string here changes the
     * key on both sides, but any intent already built with the old value would no longer match.
     */
    public static final String EXTRA_CLOSE_VIDEO_ON_EXIT = "close_video_on_exit";
    public static final String EXTRA_CREATE_MEDIA_REQUEST = "create_media_request";
    public static final String EXTRA_DEVICE_ORIENTATION = "device_orientation";
    public static final String EXTRA_VIDEO_ROTATION = "video_rotation";
    public static final String EXTRA_NATIVE_VIDEO_ID = "native_video_id";
    public static final String EXTRA_MEDIA = "media";
    public static final String EXTRA_MEDIA_ID = "media_id";
    public static final String EXTRA_PENDING_REQUEST_ID = "pending_request_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_AT_MENTION = "at_mention";
    public static final String EXTRA_MEDIA_COMMENT = "media_comment";
    public static final String EXTRA_REGISTRATION_USERNAME = "registration_username";
    public static final String EXTRA_REGISTRATION_EMAIL = "registration_email";
    /**
     * This is an intent action, not an extra key; getMediaDeletedIntent uses it as the whole
     * identity of an intent that names no component.
     */
    public static final String ACTION_MEDIA_DELETED = "media_deleted";
    public static final String EXTRA_GET_MEDIA_RESPONSE = "get_media_response";
    public static final String EXTRA_SELECTED_MEDIA_INDEX = "selected_media_index";
    public static final String EXTRA_VIDEO_PATH = "video_path";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_SHOW_TUTORIAL = "show_tutorial";
    public static final String EXTRA_SYSTEM_MESSAGE = "system_message";
    public static final String EXTRA_OAUTH_SERVICE = "oauth_service";
    public static final String EXTRA_FROM_HOME = "from_home";
    /**
     * Keys for PickPhotoActivity, written by getPickPhotoIntent; the crop size is only added when
     * cropping is allowed.
     */
    public static final String EXTRA_PICK_PHOTO_FROM_CAMERA = "pick_photo_from_camera";
    public static final String EXTRA_PICK_PHOTO_FROM_GALLERY = "pick_photo_from_galley";
    public static final String EXTRA_PICK_PHOTO_ALLOW_CROP = "pick_photo_allow_crop";
    public static final String EXTRA_PICK_PHOTO_CROP_SIZE = "pick_photo_crop_size";
    public static final String EXTRA_PICK_PHOTO_RESULT_PHOTO_PATH = "pick_photo_result_photo_path";

    /**
     * The protobuf message is attached as a single extra; LightboxActivity reads GetMediaResponse
     * back with getSerializableExtra, so messages built here travel in serialized form.
     */
    public static Intent getSystemMessageIntent(Context context, SystemMessage systemMessage) {
        return new Intent(context, SystemMessageActivity.class).putExtra(EXTRA_SYSTEM_MESSAGE, systemMessage);
    }

    /**
     * Boolean intent extra pass signout=true if you want to explicitly sign the user out.
     */
    public static Intent getWelcomeIntent(Context context, boolean signout) {
        // The flag is always written, so a receiver sees false explicitly rather than a missing
        // extra when no sign-out is wanted.
        return new Intent(context, WelcomeActivity.class).putExtra(EXTRA_SIGNOUT, signout);
    }

    /**
     * Intents for the upload and media-manager services carry no extras, so the services must get
     * their work from elsewhere.
     */
    public static Intent getUploadMediaServiceIntent(Context context) {
        return new Intent(context, UploadMediaService.class);
    }

    public static Intent getMediaManagerIntent(Context context) {
        return new Intent(context, MediaManagerService.class);
    }

    public static Intent getRegistrationIntent(Context context) {
        return new Intent(context, RegistrationActivity.class);
    }

    /**
     * Fills the registration form in advance; the one-argument overload sends no username or email
     * extras at all.
     */
    public static Intent getRegistrationIntent(Context context, String username, String email) {
        return new Intent(context, RegistrationActivity.class).putExtra(EXTRA_REGISTRATION_USERNAME, username).putExtra(
                EXTRA_REGISTRATION_EMAIL, email);
    }

    public static Intent getLoginIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    /**
     * Builds an intent for picking a photo with the camera and gallery options listed.
     *
     * @param context         Context for making the Intent.
     * @param fromCamera      If the camera option should be a choice.
     * @param fromGallery     If the gallery option should be a choice.
     * @param allowCrop       Whether the user should be able to crop the photo.
     * @param cropSizePixels  Size to crop the photo.
     */
    public static Intent getPickPhotoIntent(Context context, boolean fromCamera, boolean fromGallery,
            boolean allowCrop, Integer cropSizePixels) {
        // Passes a null output path, so the result-path extra is still present in the intent but
        // holds null.
        return getPickPhotoIntent(context, fromCamera, fromGallery, allowCrop, cropSizePixels, null);
    }

    /**
     * Builds an intent for picking a photo with the camera and gallery options listed.
     *
     * @param context    Context for making the Intent.
     * @param fromCamera If the camera option should be a choice.
     * @param fromGallery If the gallery option should be a choice.
     * @param allowCrop  Whether the user should be able to crop the photo.
     * @param cropSizePixels Size to crop the photo.
     * @param outputPath Path for the resulting photo.
     */
    public static Intent getPickPhotoIntent(Context context, boolean fromCamera, boolean fromGallery,
            boolean allowCrop, Integer cropSizePixels, String outputPath) {
        // The three booleans and the output path are always stored, whatever their values, so the
        // receiver can read each of them without a presence check.
        Intent intent = new Intent(context, PickPhotoActivity.class).putExtra(EXTRA_PICK_PHOTO_FROM_CAMERA, fromCamera)
                .putExtra(EXTRA_PICK_PHOTO_FROM_GALLERY, fromGallery).putExtra(EXTRA_PICK_PHOTO_ALLOW_CROP, allowCrop)
                .putExtra(EXTRA_PICK_PHOTO_RESULT_PHOTO_PATH, outputPath);
        // The crop size is only attached when cropping is on; with allowCrop false the receiver
        // finds no crop-size extra and a null cropSizePixels is never stored.
        if (allowCrop) {
            intent.putExtra(EXTRA_PICK_PHOTO_CROP_SIZE, cropSizePixels);
        }
        return intent;
    }

    public static Intent getCaptureVideoIntent(Context context, boolean showTutorial) {
        return new Intent(context, CaptureVideoActivity.class).putExtra(EXTRA_SHOW_TUTORIAL, showTutorial);
    }

    public static Intent getEditPictoreoIntent(
            Context context, String captureVideoPath, int videoRotation, int deviceOrientation, Location location,
            int pendingRequestId) {
        Intent intent = new Intent(context, EditPictoreoActivity.class)
                .putExtra(EXTRA_VIDEO_PATH, captureVideoPath)
                .putExtra(EXTRA_VIDEO_ROTATION, videoRotation)
                .putExtra(EXTRA_DEVICE_ORIENTATION, deviceOrientation)
                .putExtra(EXTRA_PENDING_REQUEST_ID, pendingRequestId);
        // Location is optional: with null neither coordinate is written, and with a fix both are
        // stored as doubles, so a receiver can test for either key to know whether a location
        // exists.
        if (location != null) {
            intent.putExtra(EXTRA_LATITUDE, location.getLatitude());
            intent.putExtra(EXTRA_LONGITUDE, location.getLongitude());
        }
        return intent;
    }

    public static Intent getEditPictoreoTutorialIntent(
            Context context, String captureVideoPath, int videoRotation, int deviceOrientation) {
        // The tutorial variant carries the same video path, rotation and orientation but no
        // location and no pending request id.
        return new Intent(context, EditPictoreoTutorialActivity.class)
                .putExtra(EXTRA_VIDEO_PATH, captureVideoPath)
                .putExtra(EXTRA_VIDEO_ROTATION, videoRotation)
                .putExtra(EXTRA_DEVICE_ORIENTATION, deviceOrientation);
    }

    public static Intent getSharePictoreoIntent(Context context, CreateMediaRequest createMediaRequest,
            int pendingRequestId) {
        // The pending request id pairs this share screen with the pending-upload row the request
        // belongs to.
        return new Intent(context, SharePictoreoActivity.class)
                .putExtra(EXTRA_CREATE_MEDIA_REQUEST, createMediaRequest)
                .putExtra(EXTRA_PENDING_REQUEST_ID, pendingRequestId);
    }

    public static Intent getViewPendingMediaIntent(Context context, CreateMediaRequest createMediaRequest, int nativeId,
            int videoRotation, int deviceOrientation, boolean closeVideoOnExit) {
        // Opens a not-yet-uploaded video from its create request plus the native video id and the
        // rotation values needed to show it.
        return new Intent(context, ViewPendingMediaActivity.class)
                .putExtra(EXTRA_CREATE_MEDIA_REQUEST, createMediaRequest)
                .putExtra(EXTRA_NATIVE_VIDEO_ID, nativeId)
                .putExtra(EXTRA_VIDEO_ROTATION, videoRotation)
                .putExtra(EXTRA_DEVICE_ORIENTATION, deviceOrientation)
                .putExtra(EXTRA_CLOSE_VIDEO_ON_EXIT, closeVideoOnExit);
    }

    public static Intent getHomeIntent(Context context, boolean capture, boolean resetNotifications,
            boolean refreshFeed, boolean newSession) {
        // All four flags are always written, so HomeActivity can read each one without a presence
        // check.
        return new Intent(context, HomeActivity.class).putExtra(EXTRA_CAPTURE, capture)
                .putExtra(EXTRA_RESET_NOTIFICATIONS, resetNotifications).putExtra(EXTRA_REFRESH_FEED, refreshFeed)
                .putExtra(EXTRA_NEW_SESSION, newSession);
    }

    public static Intent getShowProfileIntent(Context context, int userId, boolean resetNotifications) {
        // Shows a profile inside HomeActivity; getProfileDialogIntent opens the same user id in
        // ProfileActivity instead.
        return new Intent(context, HomeActivity.class).putExtra(EXTRA_USER_ID, userId).putExtra(
                EXTRA_RESET_NOTIFICATIONS, resetNotifications);
    }

    public static Intent getProfileDialogIntent(Context context, int userId) {
        return new Intent(context, ProfileActivity.class).putExtra(EXTRA_USER_ID, userId);
    }

    /**
     * Convenience helper for the signout intent.
     */
    public static Intent getSignoutIntent(Context context) {
        // Sign-out from inside the app goes through HomeActivity with the flag set, while
        // getWelcomeIntent carries the same key to WelcomeActivity.
        return new Intent(context, HomeActivity.class).putExtra(EXTRA_SIGNOUT, true);
    }

    public static Intent getLightboxIntent(Context context, Media initialMedia) {
        // A single media item opens through HomeActivity, and notifications are always reset on
        // this path.
        return new Intent(context, HomeActivity.class).putExtra(EXTRA_MEDIA, initialMedia).putExtra(
                EXTRA_RESET_NOTIFICATIONS, true);
    }

    public static Intent getLightboxIntent(Context context, GetMediaResponse getMediaResponse, int selectedMediaIndex,
            boolean showTutorial) {
        // No pending request id is attached, so LightboxActivity falls back to its default of -1
        // and shows the list from the response, starting at selectedMediaIndex.
        return new Intent(context, LightboxActivity.class).putExtra(EXTRA_SELECTED_MEDIA_INDEX,
                selectedMediaIndex).putExtra(EXTRA_GET_MEDIA_RESPONSE, getMediaResponse).putExtra(
                EXTRA_SHOW_TUTORIAL, showTutorial);
    }

    /**
     * The enum is stored as its protobuf number, an int, so the receiver must map the number back
     * to an OAuthService; service must be non-null because getNumber is called on it.
     */
    public static Intent getOAuthIntent(Context context, OAuthService service) {
        // Perform a login onto an external service.
        return new Intent(context, OAuthActivity.class).putExtra(EXTRA_OAUTH_SERVICE, service.getNumber());
    }

    public static Intent getCommentIntent(Context context, String atMention) {
        // Null is replaced by an empty string so the extra is always a non-null String.
        if (atMention == null) {
            atMention = "";
        }
        return new Intent(context, CommentActivity.class).putExtra(EXTRA_AT_MENTION, atMention);
    }

    public static Intent getSettingsIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    public static Intent getSettingsAboutIntent(Context context) {
        return new Intent(context, SettingsAboutActivity.class);
    }

    /**
     * The camera writes the captured photo to the given Uri instead of returning only a small
     * result in the intent.
     */
    public static Intent getTakePhotoIntent(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }

    public static Intent getGalleryPhotoIntent(Context context, Uri output, boolean allowCrop, int cropPx) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        addGalleryIntentExtras(intent, output, allowCrop, cropPx);
        return intent;
    }

    public static Intent getCropImageIntent(String sourceFilePath, String destinationFilePath, int cropSizePixels) {
        // Both paths become file: Uris, and the destination Uri is passed as the output location
        // for the cropped image.
        Uri sourceUri = Uri.fromFile(new File(sourceFilePath));
        Uri destinationUri = Uri.fromFile(new File(destinationFilePath));

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(sourceUri, "image/*");
        // Cropping is forced on here, whatever a caller would pass for a gallery pick.
        addGalleryIntentExtras(intent, destinationUri, true, cropSizePixels);
        return intent;
    }

    private static void addGalleryIntentExtras(Intent intent, Uri output, boolean allowCrop, int cropPx) {
        // The crop flag is sent as the string "true" or "false", not as a boolean. Aspect 1:1 and
        // equal outputX and outputY ask for a square result, e.g. cropPx 256 gives a 256 by 256
        // image, scaled up if the source is smaller.
        intent.putExtra("crop", String.valueOf(allowCrop));
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", cropPx);
        intent.putExtra("outputY", cropPx);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
    }

    public static Intent getMediaDeletedIntent(long mediaId) {
        // The media id is stored as a long, so receivers must read it with getLongExtra.
        return new Intent(ACTION_MEDIA_DELETED).putExtra(EXTRA_MEDIA_ID, mediaId);
    }

}
