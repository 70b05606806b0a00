/*
 * Runs a guided first edit on a recorded video. It opens the video natively from the intent
 * extras, locks the screen orientation and hides every edit control except the brush. Touches in
 * brush or erase mode paint into the native mask through PictoreoLib and are counted, and each
 * brush lift calls checkIfCompleted, which scans the encoded mask for a pixel on the tail. Once
 * that pixel is covered and enough samples were brushed, a delayed runnable on the main looper
 * reveals eraser, zoom, help and done; done records tutorial completion and moves on to video
 * capture. Zoom mode routes touches to scale and gesture detectors that pan and zoom natively.
 */
package com.brilemex.pictoreo;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.opengl.PictoreoGLView;
import com.brilemex.pictoreo.opengl.PictoreoLib;

import java.io.File;

/**
 * Tutorial version of the edit screen. The user has to brush over the tail in
 * the sample video before the remaining controls are revealed.
 */
public class EditPictoreoTutorialActivity extends ImpressionsActivity {

    private static final String TAG = "EditPictoreoTutorial";

    /**
     * Only BRUSH, ERASE and ZOOM are ever assigned in this class; the touch listener returns false
     * for any other mode.
     */
    private enum EditMode {
        BRUSH, ERASE, ZOOM, FILTER, TIMELOOP, HELP
    }

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Zoom level shared by the pinch and double-tap handlers, each of which keeps it between 1 and
     * 8.
     */
    private float mScaleFactor = 1f;

    // Video
    private PictoreoGLView mVideoView;
    private File mVideoFile;

    /**
     * Handle returned by PictoreoLib.openVideo, where -1 means not opened yet; onDestroy closes it
     * unless it is still -1.
     */
    private int mNativeVideoId = -1;

    // Help
    private View mHelpNext;
    private View mHelpBrush;
    private View mHelpErase;
    private View mHelpZoom;

    private View mTutorialHand;
    private View mTutorialText;
    private ObjectAnimator mHandAnimator;
    private ImageView mHelpButton;
    private View mHelpOverlay;
    private boolean mIsHelpVisible = false;

    private View mHelpButtonContainer;

    // Edit buttons
    private ImageView mBrushButton;
    private ImageView mEraseButton;
    private ImageView mZoomButton;
    private View mTimeloopButton;

    private View mDoneButton;

    /**
     * Minimum number of touch samples before completion can fire, counted once per pointer for
     * every historical and current sample.
     */
    private static final int MIN_BRUSH_TOUCHES = 75;

    // Encoded mask index of a pixel on the tail; the tutorial is completed
    // once the mask covers it.
    private static final int PIXEL_ON_TAIL = 268835;

    /**
     * Radius passed to every native mask line stroke.
     */
    private static final int TOUCH_RADIUS_PIXELS = 25;

    /**
     * Set once by checkIfCompleted and never cleared, so the reveal is scheduled only once from
     * the touch path, and onResume can tell that a reveal was dropped by a pause.
     */
    private boolean mCompleted = false;

    /**
     * False until the first brush or erase touch; until then the video renders only on request and
     * the animated hand hint stays shown.
     */
    private boolean mInitialTouch = false;

    /**
     * Counts samples in both brush and erase modes, not only brushing.
     */
    private int mTotalBrushedPoints = 0;
    /**
     * Latched true the first time the mask covers PIXEL_ON_TAIL, so later scans are skipped even
     * if that pixel is erased again.
     */
    private boolean mHasTouchedCloseTheTail = false;

    // The orientation of the video (in degrees of clock-wise rotation) of the
    // video right now.
    private int mVideoRotation = 0;

    /**
     * Degrees from the intent; 0, 90, 180 and 270 each pick a locked screen orientation in
     * onCreate, and any other value leaves it unchanged.
     */
    private int mDeviceOrientation = 0;

    /**
     * True between onPause and onResume; the reveal runnable checks it before touching views.
     */
    private boolean mIsPausing = false;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main looper 1.5 s after completion. It is removed in onPause and posted again in
     * onResume, and the mIsPausing check skips revealing the controls if the activity has been
     * paused.
     */
    private Runnable mTutorialCompletedRunnable = new Runnable() {

        @Override
        public void run() {
            if (!mIsPausing) {
                mEraseButton.setVisibility(View.VISIBLE);
                mZoomButton.setVisibility(View.VISIBLE);
                mDoneButton.setVisibility(View.VISIBLE);
                mHelpButtonContainer.setVisibility(View.VISIBLE);

                // The eraser and zoom help hints, hidden in setupUiControls, become visible
                // together with their buttons.
                View helpEraserView = findViewById(R.id.help_eraser);
                helpEraserView.setVisibility(View.VISIBLE);

                View helpZoomView = findViewById(R.id.help_zoom);
                helpZoomView.setVisibility(View.VISIBLE);

                // Second tutorial dialog; showDialog replaces the first one if it is still
                // showing.
                showDialog(R.string.you_are_ready, R.string.tutorial_msg2);
            }
        }
    };

    /**
     * Starts in brush mode, so the first touches paint before any tool button is pressed.
     */
    private EditMode mCurrentMode = EditMode.BRUSH;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.initializeScreenBrightness(this.getWindow(),
                this.getContentResolver());
        // Requesting fullscreen always.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Detects scale.
        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        mGestureDetector = new GestureDetector(this, new GestureListener());

        // The extras must contain video_path; rotation and device orientation default to 0 when
        // absent.
        String videoPath = this.getIntent().getExtras()
                .getString("video_path");
        mVideoFile = new File(videoPath);
        mVideoRotation = this.getIntent().getExtras()
                .getInt("video_rotation", 0);

        mDeviceOrientation = this.getIntent().getExtras()
                .getInt("device_orientation", 0);

        // Making sure rotation is between 0 and 360 (no neg numbers)
        mVideoRotation = mVideoRotation % 360;
        // Java's remainder keeps the sign of the dividend, so -90 stays -90 after the modulo and
        // becomes 270 here, while 450 becomes 90.
        if (mVideoRotation < 0) {
            mVideoRotation += 360;
        }

        switch (mDeviceOrientation) {
            case 0:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 90:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 180:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 270:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
        }

        setContentView(R.layout.edit_pictoreo_activity);

        // Open the video if it is not open yet.
        if (mNativeVideoId == -1) {
            // The handle opened here is handed to the GL view in setupUiControls.
            mNativeVideoId = PictoreoLib
                    .openVideo(mVideoFile.getAbsolutePath(), 0);

            // On failure the tutorial is abandoned: capture starts, this activity finishes, and
            // setupUiControls and the first dialog are skipped.
            if (mNativeVideoId < 0) {
                Logger.e(TAG,
                        "BIG PROBLEM. COULDN'T LOAD VIDEO! Skipping to capture video activity.");
                startActivity(Intents.getCaptureVideoIntent(this, true));
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                return;
            }
        }

        // The controls must be bound before the dialog and before any touch, because the listeners
        // and the reveal runnable use the fields set there.
        setupUiControls();

        showDialog(R.string.tutorial, R.string.tutorial_msg1);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPausing = false;
        // A reveal dropped by the last pause is posted again.
        if (mCompleted && mDoneButton.getVisibility() != View.VISIBLE) {
            mHandler.postDelayed(mTutorialCompletedRunnable, 1500);
        }

        // Render one frame when application resumes.
        if (!mInitialTouch && mVideoView != null) {
            mVideoView.requestRender();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending reveal is dropped on pause; onResume posts it again.
        mHandler.removeCallbacks(mTutorialCompletedRunnable);
        mIsPausing = true;
    }

    /**
     * Shows an OK dialog under the tag "dialog", removing any dialog already shown with that tag,
     * and adds the transaction to the back stack.
     */
    private void showDialog(int title, int msg) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        PictoreoDialogFragment.newInstance(this,
                title, msg, android.R.string.ok).show(ft, "dialog");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The native handle is released first and the GL view's callbacks are detached after;
            // any throwable is logged so that destruction carries on.
            if (mNativeVideoId != -1) {
                PictoreoLib.closeVideo(mNativeVideoId);
            }

            if (mVideoView != null) {
                mVideoView.setOnOpenGLInitListener(null);
                mVideoView.setOnVideoPlayingStartListener(null);
            }
        } catch (Throwable t) {
            Logger.e(TAG, "Exception closing video", t);
        }
    }

    /**
     * Runs on each brush lift. The mask is scanned only until the tail pixel has been found; after
     * that only the sample count is compared. When both conditions hold, mCompleted latches and
     * the reveal is posted 1.5 s later.
     */
    private void checkIfCompleted() {
        if (!mCompleted) {
            if (!mHasTouchedCloseTheTail) {
                int[] mask = PictoreoLib.getEncodedMask();
                // With no mask there is nothing to test, so completion waits for a later lift.
                if (mask == null) {
                    return;
                }

                // The mask is encoded as pairs of (start, length) runs of
                // set pixels.
                for (int i = 0; i < mask.length; i += 2) {
                    int start = mask[i];
                    // The end of the run is exclusive. Start 100 with length 5 gives stop 105,
                    // and covers 100 to 104.
                    int stop = mask[i] + mask[i + 1];

                    // A run starting at 268800 with length 35 stops at 268835 and misses, because
                    // the stop is exclusive; with length 36 it covers the pixel.
                    if (start <= PIXEL_ON_TAIL && stop > PIXEL_ON_TAIL) {
                        mHasTouchedCloseTheTail = true;
                        break;
                    }
                }
            }

            // If the tail is covered after only 60 samples, completion waits for a later lift with
            // at least 75 samples counted.
            if (mHasTouchedCloseTheTail
                    && mTotalBrushedPoints >= MIN_BRUSH_TOUCHES) {
                mCompleted = true;
                mHandler.postDelayed(mTutorialCompletedRunnable, 1500);
            }
        }
    }

    /**
     * Sets every tool and the help icon to its off image and hides help, so each tool click then
     * lights only its own button.
     */
    private void resetSelections() {
        mBrushButton.setImageResource(R.drawable.ic_brush_off);
        mEraseButton.setImageResource(R.drawable.ic_erase_off);
        mZoomButton.setImageResource(R.drawable.ic_zoom_off);
        mHelpButton.setImageResource(R.drawable.ic_help_off);
        showHelp(false);
    }

    /**
     * Acts only on a change of state. Showing help darkens the overlay with half-transparent black
     * and makes the four help hints fully opaque; hiding clears the overlay and sets their alpha
     * to 0.
     */
    private void showHelp(boolean show) {
        if (mIsHelpVisible != show) {
            if (show) {
                mHelpButton.setImageResource(R.drawable.ic_help_on);
                mHelpOverlay.setBackgroundColor(0x80000000);
            } else {
                mHelpButton.setImageResource(R.drawable.ic_help_off);
                mHelpOverlay.setBackgroundColor(0x00000000);
            }

            float alpha = (show) ? 1 : 0;
            mHelpNext.setAlpha(alpha);
            mHelpBrush.setAlpha(alpha);
            mHelpErase.setAlpha(alpha);
            mHelpZoom.setAlpha(alpha);

            mIsHelpVisible = show;
        }
    }

    /**
     * Binds the views, hides the controls the tutorial does not offer yet, and wires the tool
     * buttons, the GL view callbacks, touch handling and the done button, then starts the hand
     * hint. It must run after setContentView and after the video is open, since the GL view
     * receives mNativeVideoId.
     */
    private void setupUiControls() {
        mHelpOverlay = findViewById(R.id.help_overlay);

        View backButton = findViewById(R.id.back_button);
        // Back, rotate, preview and their help hints stay gone for the whole tutorial, and
        // timeloop and filter stay invisible; eraser, zoom, done and help start hidden and are
        // shown by the reveal runnable.
        backButton.setVisibility(View.GONE);

        mBrushButton = (ImageView) findViewById(R.id.brush_button);
        mBrushButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetSelections();
                mCurrentMode = EditMode.BRUSH;
                mBrushButton.setImageResource(R.drawable.ic_brush_on);
            }
        });

        mEraseButton = (ImageView) findViewById(R.id.erase_button);
        mEraseButton.setVisibility(View.INVISIBLE);
        mEraseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetSelections();
                mCurrentMode = EditMode.ERASE;
                mEraseButton.setImageResource(R.drawable.ic_erase_on);
                showHelp(false);
            }
        });

        mZoomButton = (ImageView) findViewById(R.id.zoom_button);
        mZoomButton.setVisibility(View.INVISIBLE);
        mZoomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetSelections();
                mCurrentMode = EditMode.ZOOM;
                mZoomButton.setImageResource(R.drawable.ic_zoom_on);
                showHelp(false);
            }
        });

        mTimeloopButton = findViewById(R.id.timeloop_button);
        mTimeloopButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.filter_button).setVisibility(View.INVISIBLE);

        mHelpButtonContainer = findViewById(R.id.help_button_container);
        mHelpButtonContainer.setVisibility(View.INVISIBLE);

        mHelpButton = (ImageView) findViewById(R.id.help_button);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Records a counter before toggling help.
                Impressions.recordCounter("E_b_Tu");
                showHelp(!mIsHelpVisible);
            }
        });

        mHelpNext = findViewById(R.id.help_next);
        mHelpBrush = findViewById(R.id.help_brush);
        mHelpErase = findViewById(R.id.help_eraser);
        mHelpZoom = findViewById(R.id.help_zoom);

        mVideoView = (PictoreoGLView) findViewById(R.id.video_view);
        mVideoView.setSourceData(true, true, mNativeVideoId, mVideoRotation);
        mVideoView.setFocusable(true);
        mVideoView.setFocusableInTouchMode(true);

        mVideoView.setOnOpenGLInitListener(new PictoreoGLView.OpenGLInitListener() {

            @Override
            public void onOpenGLInit() {
                // Once GL is ready, native playback is set to back-and-forth and one frame is
                // drawn if no touch has happened yet.
                PictoreoLib.setPlaybackMode(PictoreoLib.PLAYMODE_BACK_AND_FORTH);
                if (!mInitialTouch && mVideoView != null) {
                    mVideoView.requestRender();
                }
            }

        });

        mVideoView.setOnVideoPlayingStartListener(new PictoreoGLView.VideoPlayingStartListener() {

            @Override
            public void onVideoPlayingStarted() {
                // Until the first touch, the view redraws only on request and shows a still frame
                // behind the hand hint.
                if (!mInitialTouch && mVideoView != null) {
                    // Render only on request until the first touch.
                    mVideoView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    mVideoView.requestRender();
                }
            }

        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            // isDrawing marks that lastX and lastY hold the previous sample of the current stroke.
            private boolean isDrawing = false;
            private int lastX, lastY = 0;

            // Draws a line of radius TOUCH_RADIUS_PIXELS from the previous sample to this one,
            // erasing in erase mode. The first sample of a stroke uses itself as the previous
            // point, so a stroke starting at (10, 20) begins with a zero-length line there.
            private void drawMask(int x, int y) {
                boolean erase = (mCurrentMode == EditMode.ERASE);

                if (!isDrawing) {
                    isDrawing = true;
                    lastX = x;
                    lastY = y;
                }

                PictoreoLib.updateMaskLine(
                        erase, lastX, lastY, x, y, TOUCH_RADIUS_PIXELS);
                lastX = x;
                lastY = y;
            }

            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                // Zoom mode feeds both detectors, and the event counts as handled if either one
                // consumes it.
                if (mCurrentMode == EditMode.ZOOM) {
                    boolean scaleHandled = mScaleDetector.onTouchEvent(event);
                    boolean scrollHandled = mGestureDetector.onTouchEvent(event);
                    handled = scaleHandled || scrollHandled;
                } else if (mCurrentMode == EditMode.BRUSH
                        || mCurrentMode == EditMode.ERASE) {
                    int action = event.getActionMasked();

                    // Batch process movement history.
                    if (action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_CANCEL) {

                        // Only a lift in brush mode checks completion; a cancel or a lift in erase
                        // mode does not.
                        if (event.getAction() == MotionEvent.ACTION_UP
                                && mCurrentMode == EditMode.BRUSH) {
                            checkIfCompleted();
                        }

                    } else {

                        // Down and move events are drawn in order: each historical sample of each
                        // pointer first, then the current positions. Every sample adds one to
                        // mTotalBrushedPoints, so a move with 4 history entries and one pointer
                        // adds 5.
                        int N = event.getHistorySize();
                        int P = event.getPointerCount();

                        for (int h = 0; h < N; h++) {
                            for (int i = 0; i < P; i++) {
                                int x = (int) event.getHistoricalX(i, h);
                                int y = (int) event.getHistoricalY(i, h);
                                mTotalBrushedPoints++;
                                drawMask(x, y);
                            }
                        }

                        for (int i = 0; i < P; i++) {
                            int x = (int) event.getX(i);
                            int y = (int) event.getY(i);
                            mTotalBrushedPoints++;
                            drawMask(x, y);
                        }
                    }

                    // Ending the stroke on lift makes the next touch start a new line instead of
                    // joining the old one.
                    if (action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_CANCEL) {
                        isDrawing = false;
                    }

                    // On the first brush or erase touch, the hint is removed, its repeating
                    // animation is stopped, the native play clock is restarted and rendering
                    // becomes continuous.
                    if (!mInitialTouch) {
                        mInitialTouch = true;
                        mTutorialHand.setVisibility(View.GONE);
                        mTutorialText.setVisibility(View.GONE);
                        mHandAnimator.end();

                        // Reset the time so all brushes start at the same
                        // place.
                        PictoreoLib.resetPlayClock();

                        // Render continuously from now on.
                        mVideoView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    }
                    // Brush and erase consume every event.
                    handled = true;
                }
                return handled;
            }

        });

        findViewById(R.id.rotate_button).setVisibility(View.GONE);
        findViewById(R.id.help_rotate).setVisibility(View.GONE);

        // Hide the preview button.
        findViewById(R.id.preview_button).setVisibility(View.GONE);

        // Hide the help preview button.
        findViewById(R.id.help_preview).setVisibility(View.GONE);

        // Control the done button.
        mDoneButton = findViewById(R.id.next_button);
        mDoneButton.setVisibility(View.GONE);
        mDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Go to the capture video screen when clicked.
                Session.setCompletedTutorial(EditPictoreoTutorialActivity.this);

                // Completion is stored before leaving; capture then starts and this activity
                // finishes with a fade.
                startActivity(Intents.getCaptureVideoIntent(EditPictoreoTutorialActivity.this, true));
                finish();
                overridePendingTransition(
                        R.anim.fade_in,
                        R.anim.fade_out);
            }

        });

        View helpEraserView = findViewById(R.id.help_eraser);
        helpEraserView.setVisibility(View.INVISIBLE);

        View helpZoomView = findViewById(R.id.help_zoom);
        helpZoomView.setVisibility(View.INVISIBLE);

        View helpTimeloopView = findViewById(R.id.help_timeloop);
        helpTimeloopView.setVisibility(View.INVISIBLE);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.tutorial));

        mTutorialText = findViewById(R.id.tutorial_text);

        mTutorialHand = findViewById(R.id.tutorial_hand);
        // The hand moves 50 pixels down from its layout offset and back once per second, repeating
        // until the first touch ends the animator.
        float start = mTutorialHand.getTranslationY();
        mHandAnimator = ObjectAnimator.ofFloat(mTutorialHand,
                                               "TranslationY",
                                               start, start + 50, start);
        mHandAnimator.setDuration(1000);
        mHandAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mHandAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        mTutorialHand.setVisibility(View.VISIBLE);
        mTutorialText.setVisibility(View.VISIBLE);
        mHandAnimator.start();
    }

    /**
     * Simple gesture listener
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {

            // Scroll distances pass straight to native panning.
            PictoreoLib.scroll(distanceX, distanceY);

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Each double tap adds 1.5 to the zoom, capped at 8, so 1 becomes 2.5 and 7 becomes 8;
            // it then zooms natively at the tap point.
            mScaleFactor = Math.max(1f,
                    Math.min(mScaleFactor + 1.5f, 8.0f));
            PictoreoLib.zoomAt(
                    e.getX(), e.getY(), mScaleFactor);

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap, one that is not part of a double tap, recentres on the tap
            // point.
            PictoreoLib.centerAt(e.getX(), e.getY());

            return true;
        }

    }

    /**
     * Simple scale listener
     */
    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A pinch multiplies the zoom by the detector's step and clamps it to 1..8, so 6 times
            // 1.5 gives 9, which is held at 8.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(1f,
                    Math.min(mScaleFactor, 8.0f));

            PictoreoLib.zoomAt(
                    detector.getFocusX(), detector.getFocusY(), mScaleFactor);

            return true;
        }
    }

    @Override
    protected String getTotalImpressionName() {
        // The tutorial does not record impressions.
        return null;
    }

    @Override
    protected String getBackTimeImpressionName() {
        // The tutorial does not record impressions.
        return null;
    }

    @Override
    protected String getBackClickImpressionName() {
        // The tutorial does not record impressions.
        return null;
    }

}
