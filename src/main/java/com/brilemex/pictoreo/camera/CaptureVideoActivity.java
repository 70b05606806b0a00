/*
 * Records a video take with the camera, or accepts one picked from the gallery, then inserts a
 * pending media row and starts the editor with the clip's path, rotations and last known location.
 * onResume opens the selected camera, and the preview starts as soon as both the camera and the
 * preview surface exist. onPause drops any take in progress and releases the camera. The shutter
 * button toggles between startRecording and stopRecording. While a MediaRecorder exists, the
 * camera switch and gallery buttons are ignored. The editor's result decides whether this activity
 * finishes or the pending row is deleted so the user can try again.
 */
package com.brilemex.pictoreo.camera;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilemex.pictoreo.Intents;
import com.brilemex.pictoreo.Logger;
import com.brilemex.pictoreo.PictoreoApplication;
import com.brilemex.pictoreo.PictoreoDialogFragment;
import com.brilemex.pictoreo.R;
import com.brilemex.pictoreo.db.PendingMediaTable;
import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.model.Medias;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Records a clip with the camera, or picks one from the gallery, and hands it to the editor as a
 * new pending media row.
 */
public class CaptureVideoActivity extends ImpressionsActivity implements SurfaceHolder.Callback,
        View.OnClickListener {
    private static final String TAG = "CaptureVideoActivity";

    /**
     * Request codes let onActivityResult tell a gallery pick from a return from the editor.
     */
    private static final int REQUEST_CODE_GALLERY = 0;
    private static final int REQUEST_CODE_EDIT = 1;

    /**
     * openCamera picks the widest supported preview size no wider than this, and startRecording
     * records at that same size. For example, from 1280x720, 640x480 and 320x240 it picks 640x480.
     */
    private static final int MAX_VIDEO_WIDTH = 640;
    private static final int VIDEO_FRAME_RATE = 30;
    /**
     * Bits per second for the H.264 encoder.
     */
    private static final int VIDEO_BIT_RATE = 3000000;
    /**
     * Milliseconds between refreshes of the elapsed time shown while recording.
     */
    private static final int UPDATE_DURATION_DELAY = 1000;

    private SurfaceView mPreviewView;
    private SurfaceHolder mSurfaceHolder;
    private View mGridView;
    private TextView mDurationText;
    private View mRecordingView;
    private ImageView mFlashButton;

    private Camera mCamera;
    /**
     * Index of the open camera, from 0 to Camera.getNumberOfCameras() - 1. openCamera fills
     * mCameraInfo for this id, and both orientation calculations read that info.
     */
    private int mCameraId = 0;
    private final CameraInfo mCameraInfo = new CameraInfo();
    /**
     * Kept across camera switches, but openCamera clears it when the newly opened camera has no
     * torch mode.
     */
    private boolean mFlashOn = false;
    /**
     * Non-null exactly while a take is being recorded, so the click handlers use it as the
     * recording flag.
     */
    private MediaRecorder mMediaRecorder;
    private File mVideoFile;
    /**
     * Uptime in milliseconds at which the recorder started; the duration text counts from it.
     */
    private long mRecordingStartTime;

    private OrientationEventListener mOrientationListener;
    /**
     * Last rounded sensor orientation. It stays ORIENTATION_UNKNOWN until the first usable
     * reading, and setOrientations then falls back to the display rotation.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Both of these values are fixed by setOrientations when a take starts and are passed to the
     * editor with the clip.
     */
    private int mVideoRotation;
    private int mDeviceOrientation;
    /**
     * Row id of the pending media inserted for the clip now in the editor, deleted if the editor
     * returns without RESULT_OK.
     */
    private long mPendingId;

    private Handler mHandler = new Handler();
    /**
     * Reposts itself every second until showRecording(false) removes it. For example, 75 seconds
     * elapsed shows "1:15".
     */
    private Runnable mUpdateDurationRunnable = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.uptimeMillis() - mRecordingStartTime) / 1000;
            mDurationText.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
            mHandler.postDelayed(this, UPDATE_DURATION_DELAY);
        }
    };

    @Override
    protected String getTotalImpressionName() {
        return "C_t_T";
    }

    @Override
    protected String getBackTimeImpressionName() {
        return "C_t_C";
    }

    @Override
    protected String getBackClickImpressionName() {
        return "C_b_B";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on so it doesn't dim or lock during a long take.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.capture_video_activity);

        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings with no orientation, such as when the device lies flat, are skipped, so
                // the last rounded value stays.
                if (orientation != ORIENTATION_UNKNOWN) {
                    mOrientation = Util.roundOrientation(orientation, mOrientation);
                }
            }
        };

        setupUiControls();

        // The tutorial is shown only on a fresh start, not on recreation with saved state, and
        // only when the intent asks for it.
        if (savedInstanceState == null && getIntent().getBooleanExtra("show_tutorial", false)) {
            PictoreoDialogFragment.newInstance(this, R.string.tutorial_capture_title,
                    R.string.tutorial_capture_msg, android.R.string.ok).show(getFragmentManager(), "dialog");
        }
    }

    private void setupUiControls() {
        mPreviewView = (SurfaceView) findViewById(R.id.camera_preview);
        mPreviewView.getHolder().addCallback(this);
        mGridView = findViewById(R.id.grid_view);
        mDurationText = (TextView) findViewById(R.id.duration_text);
        mRecordingView = findViewById(R.id.recording);
        mFlashButton = (ImageView) findViewById(R.id.switch_flash_button);
        // With a single camera there is nothing to switch to, so the switch button is hidden.
        findViewById(R.id.switch_camera_button).setVisibility(
                Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);

        int[] buttonIds = { R.id.grid_view_button, R.id.switch_flash_button, R.id.switch_camera_button,
                R.id.cancel_button, R.id.gallery_button, R.id.shutter_button };
        for (int id : buttonIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.grid_view_button:
                Impressions.recordCounter("C_b_Gr");
                // Each click toggles the grid overlay, and the button icon follows the new state.
                boolean showGrid = mGridView.getVisibility() != View.VISIBLE;
                mGridView.setVisibility(showGrid ? View.VISIBLE : View.GONE);
                ((ImageView) v).setImageResource(showGrid ? R.drawable.ic_grid_view_on : R.drawable.ic_grid_view_off);
                break;
            case R.id.switch_flash_button:
                mFlashOn = !mFlashOn;
                Impressions.recordCounter(mFlashOn ? "C_b_Fo" : "C_b_Ff");
                // The flag flips even without an open camera; openCamera applies it to the next
                // camera it opens.
                if (mCamera != null) {
                    Camera.Parameters params = mCamera.getParameters();
                    params.setFlashMode(mFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    setCameraParameters(params);
                }
                mFlashButton.setImageResource(mFlashOn ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
                break;
            case R.id.switch_camera_button:
                if (mMediaRecorder == null) {
                    Impressions.recordCounter("C_b_Sc");
                    // The current camera must be released before the next one can be opened. With
                    // two cameras, id 1 becomes (1 + 1) % 2 = 0.
                    closeCamera();
                    mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
                    startCamera();
                }
                break;
            case R.id.cancel_button:
                Impressions.recordCounter("C_b_C");
                recordTimeImpression("C_t_C");
                finish();
                break;
            case R.id.gallery_button:
                if (mMediaRecorder == null) {
                    Impressions.recordCounter("C_b_Ga");
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                            REQUEST_CODE_GALLERY);
                }
                break;
            case R.id.shutter_button:
                if (mMediaRecorder == null) {
                    Impressions.recordCounter("C_b_Ra");
                    startRecording();
                } else {
                    Impressions.recordCounter("C_b_Ro");
                    recordTimeImpression("C_t_S");
                    // stopRecording returns false when the recorder's stop failed or the file is
                    // empty. The user then gets a toast and stays on the capture screen with no
                    // pending row.
                    if (stopRecording()) {
                        onClipReady(mVideoFile.getAbsolutePath(), mVideoRotation, mDeviceOrientation);
                    } else {
                        Toast.makeText(this, R.string.error_opening_video, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sensor listener runs only while the activity is resumed; onPause disables it again.
        mOrientationListener.enable();
        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A take cut short by leaving the screen is dropped.
        if (mMediaRecorder != null) {
            stopRecording();
        }
        // This runs after stopRecording because releaseMediaRecorder relocks mCamera, which must
        // still be set at that point.
        closeCamera();
        mOrientationListener.disable();
    }

    /**
     * Opening failures show a dialog that finishes the activity. The preview starts here only if
     * the surface already exists; otherwise surfaceCreated starts it, so whichever comes second
     * starts it.
     */
    private void startCamera() {
        try {
            openCamera();
        } catch (CameraHardwareException e) {
            Logger.e(TAG, "Couldn't open camera " + mCameraId, e);
            showCameraErrorDialog(R.string.cannot_connect_camera);
            return;
        } catch (CameraDisabledException e) {
            Logger.e(TAG, "Camera disabled by device policy", e);
            showCameraErrorDialog(R.string.camera_disabled);
            return;
        }
        if (mSurfaceHolder != null) {
            startPreview();
        }
    }

    private void openCamera() throws CameraHardwareException, CameraDisabledException {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null admin checks whether any device admin has disabled the camera; this is done
        // before any attempt to open it.
        if (dpm.getCameraDisabled(null)) {
            throw new CameraDisabledException();
        }
        try {
            Camera.getCameraInfo(mCameraId, mCameraInfo);
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            throw new CameraHardwareException(e);
        }

        Camera.Parameters params = mCamera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.width <= MAX_VIDEO_WIDTH && (best == null || size.width > best.width)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
        }
        List<String> flashModes = params.getSupportedFlashModes();
        boolean hasTorch = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        // A torch left on for a camera that has no torch mode is switched off, and the flash
        // button is hidden for that camera.
        mFlashOn &= hasTorch;
        mFlashButton.setVisibility(hasTorch ? View.VISIBLE : View.GONE);
        mFlashButton.setImageResource(mFlashOn ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
        if (hasTorch) {
            params.setFlashMode(mFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
        setCameraParameters(params);

        // For the front camera the preview is mirrored, so the offset is negated. For example,
        // with the display at 0, a back camera at 90 gives 90, and a front camera at 270 gives
        // (360 - 270) % 360 = 90.
        int degrees = getDisplayRotation();
        if (mCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            mCamera.setDisplayOrientation((360 - (mCameraInfo.orientation + degrees) % 360) % 360);
        } else {
            mCamera.setDisplayOrientation((mCameraInfo.orientation - degrees + 360) % 360);
        }
    }

    /**
     * If the camera rejects the parameters, the error is logged and shown as a toast, and the
     * camera keeps its previous settings.
     */
    private void setCameraParameters(Camera.Parameters params) {
        try {
            mCamera.setParameters(params);
        } catch (RuntimeException e) {
            Logger.e(TAG, "Camera refused parameters", e);
            Toast.makeText(this, R.string.toast_set_camera_parameters_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void startPreview() {
        try {
            // A preview failure is only logged; the camera stays open.
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Logger.e(TAG, "Couldn't start preview", e);
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The preview is stopped before release, and the field is nulled so later calls see
            // there is no camera.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void showCameraErrorDialog(int msgRes) {
        // The dialog can't be cancelled, and its only button finishes the activity, so the user
        // never stays on a screen without a working camera.
        new AlertDialog.Builder(this)
                .setTitle(R.string.camera_error_title)
                .setMessage(msgRes)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private void startRecording() {
        // With no open camera, the shutter does nothing and no recorder is created.
        if (mCamera == null) {
            return;
        }
        // Orientations are captured at the start, so turning the device during the take doesn't
        // change them.
        setOrientations();
        mVideoFile = Medias.getNewVideoFile();
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        // The camera is unlocked so MediaRecorder can use it; releaseMediaRecorder locks it again.
        mCamera.unlock();
        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // MediaRecorder needs the sources set before the output format, and the format set
            // before frame rate, size, encoders and prepare. Reordering these calls makes the
            // recorder throw.
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            mMediaRecorder.setVideoSize(size.width, size.height);
            mMediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
            mMediaRecorder.setPreviewDisplay(mPreviewView.getHolder().getSurface());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            // On any failure the recorder is released and the camera relocked. mMediaRecorder
            // becomes null again, so the next shutter press starts a new try.
            Logger.e(TAG, "Couldn't start recording", e);
            releaseMediaRecorder();
            Toast.makeText(this, R.string.cannot_connect_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        // The clock starts only after start() succeeded, so the shown duration matches what is
        // recorded.
        mRecordingStartTime = SystemClock.uptimeMillis();
        showRecording(true);
    }

    /**
     * Returns whether a clip was written to mVideoFile.
     */
    private boolean stopRecording() {
        boolean stopped = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when no frames were recorded, e.g. stopped right after starting.
            Logger.w(TAG, "Recording stopped without video", e);
            stopped = false;
        }
        // The recorder is released and the UI reset even when stop threw, so the activity always
        // leaves the recording state.
        releaseMediaRecorder();
        showRecording(false);
        // A clip counts only if stop succeeded and the file holds bytes.
        return stopped && mVideoFile.length() > 0;
    }

    private void releaseMediaRecorder() {
        // reset comes before release. Locking the camera returns it to this activity so preview
        // and parameter changes work again.
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
        mCamera.lock();
    }

    private void showRecording(boolean recording) {
        // The pending run is removed first, so two update loops never run at once.
        mHandler.removeCallbacks(mUpdateDurationRunnable);
        if (recording) {
            mHandler.post(mUpdateDurationRunnable);
        }
        mRecordingView.setVisibility(recording ? View.VISIBLE : View.GONE);
        mDurationText.setVisibility(recording ? View.VISIBLE : View.GONE);
    }

    /**
     * The video rotation turns the recorded frames upright; the device orientation is how the
     * device is held relative to this landscape screen (0 landscape, 90 portrait).
     */
    private void setOrientations() {
        // For example, with the display at 0 and a sensor reading of 90, the device orientation is
        // 90. A back camera at 90 then gives a video rotation of (90 + 90) % 360 = 180, and a
        // front camera at 270 gives (270 - 90 + 360) % 360 = 180.
        int displayRotation = getDisplayRotation();
        // Without a sensor reading the device is taken to be held the way the screen shows.
        int orientation = mOrientation != OrientationEventListener.ORIENTATION_UNKNOWN
                ? mOrientation : (360 - displayRotation) % 360;
        mDeviceOrientation = (orientation + displayRotation) % 360;
        if (mCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            mVideoRotation = (mCameraInfo.orientation - orientation + 360) % 360;
        } else {
            mVideoRotation = (mCameraInfo.orientation + orientation) % 360;
        }
    }

    private int getDisplayRotation() {
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        return getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    private void onClipReady(String path, int videoRotation, int deviceOrientation) {
        // The insert returns the new row's id, which is kept for the editor's result and narrowed
        // to int for the intent.
        mPendingId = PendingMediaTable.insert(PictoreoApplication.getDb(), path);
        startActivityForResult(Intents.getEditPictoreoIntent(this, path, videoRotation, deviceOrientation,
                getLastKnownLocation(), (int) mPendingId), REQUEST_CODE_EDIT);
    }

    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked, and the fix with the latest time wins. The result is
        // null when no provider has a fix.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                // A cancelled pick, or a result without a uri, is ignored and the camera screen
                // stays.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    onGalleryClipPicked(data.getData());
                }
                break;
            case REQUEST_CODE_EDIT:
                // A finished edit ends capture; any other result keeps the activity for another
                // take.
                if (resultCode == RESULT_OK) {
                    finish();
                } else {
                    // Back from the editor: the take is dropped and the user can record another.
                    PendingMediaTable.delete(PictoreoApplication.getDb(), (int) mPendingId);
                }
                break;
        }
    }

    private void onGalleryClipPicked(Uri uri) {
        String path = null;
        // A file uri already holds the path. Other uris are looked up in the media store's DATA
        // column, and the path stays null if no row comes back.
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA },
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }

        // A picked clip carries its rotation as metadata; a back camera clip is held as it is
        // rotated.
        int videoRotation;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            // A clip without a rotation tag counts as 0. A null path or an unreadable file ends in
            // the catch below with an error toast.
            videoRotation = rotation == null ? 0 : Integer.parseInt(rotation);
        } catch (Exception e) {
            Logger.e(TAG, "Couldn't open picked video " + uri, e);
            Toast.makeText(this, R.string.error_opening_video, Toast.LENGTH_SHORT).show();
            return;
        }
        // The same value is passed as both the video rotation and the device orientation.
        onClipReady(path, videoRotation, videoRotation);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept for startCamera, and the preview starts now only if the camera was
        // already opened.
        mSurfaceHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder is cleared so startCamera won't start a preview on a destroyed surface.
        mSurfaceHolder = null;
    }
}
