/*
 * Lets the user paint a mask over a looping video, zoom and pan it, and pick a filter and a
 * playback mode, then sends the result on to preview or sharing. The drawing, zoom and playback
 * state lives in PictoreoLib. This activity feeds it finger and S Pen events. In onPause it takes
 * a snapshot of the mask, scale and translation, and it writes them back once playback restarts.
 * onCreate reads the intent extras and wires the controls. onResume opens the native video on
 * first use and then configures the GL view. S Pen hover over a toolbar button fades in that
 * button's help view, using per-button state in mHoverInfoMap and delayed messages on mHandler.
 * Preview and Next both build a CreateMediaRequest from the current mode, effect, mask, location
 * and rotation.
 */
package com.brilemex.pictoreo;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.brilemex.health.Health;
import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.opengl.PictoreoGLView;
import com.brilemex.pictoreo.opengl.PictoreoLib;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.FilterType;
import com.brilemex.pictoreo.proto.Network.Location;
import com.brilemex.pictoreo.proto.Network.MediaOrientation;
import com.brilemex.pictoreo.proto.Network.MediaType;
import com.brilemex.pictoreo.proto.Network.PlaybackMode;
import com.brilemex.pictoreo.proto.Network.PlaybackSpeed;
import com.samsung.spen.lib.input.SPenEventLibrary;
import com.samsung.spensdk.applistener.SPenHoverListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

import java.io.File;
import java.util.HashMap;

public class EditPictoreoActivity extends ImpressionsActivity implements PictoreoLib.VideoLoadedListener {
    private static final String TAG = "EditPictoreoActivity";
    /**
     * Frame index passed to PictoreoLib.openVideo and also written into the request as its start
     * frame, so the two stay consistent.
     */
    private static final int START_FRAME = 5;
    /**
     * A hover sequence over a button must have lasted at least this many milliseconds when a hover
     * event arrives before that button's help view fades in.
     */
    private static final int HOVER_SHOW_HELP_DELAY = 1000;
    /**
     * While a help view is shown, each further hover event pushes its hide back to this many
     * milliseconds after that event.
     */
    private static final int HOVER_HIDE_HELP_DELAY = 500;
    /**
     * Message codes for mHandler. MSG_REMOVE_HELP carries the HoverAnimationInfo to hide as its
     * obj, which also lets removeMessages cancel only that button's pending hide.
     */
    private static final int MSG_REMOVE_HELP = 100;
    private static final int MSG_REMOVE_HOVER = 101;
    /**
     * The hover cursor on the video is removed this many milliseconds after the last hover event
     * over it.
     */
    private static final int REMOVE_HOVER_DELAY = 100;

    /**
     * Pen radius bounds used by getRadiusFromPressure. The eraser end of the pen and the hover
     * cursor use the minimum radius directly.
     */
    private static final int SPEN_MIN_TOUCH_RADIUS_PIXELS = 10;
    private static final int SPEN_MAX_TOUCH_RADIUS_PIXELS = 100;
    /**
     * Fixed radius for finger strokes, which carry no useful pressure.
     */
    private static final int TOUCH_RADIUS_PIXELS = 25;
    /**
     * Integer division, so the ratio is 100/10 = 10 and the coefficient is ln 10 ≈ 2.3026; radius
     * = 10·e^(2.3026·p) = 10·10^p. If the bounds were changed so that max is not a multiple of
     * min, the ratio would be truncated.
     */
    private static final double SPEN_TOUCH_RADIUS_COEFFICIENT = Math.log(SPEN_MAX_TOUCH_RADIUS_PIXELS / SPEN_MIN_TOUCH_RADIUS_PIXELS);

    /**
     * Request code for the share screen started by Next; onActivityResult acts only on this code
     * with RESULT_OK.
     */
    private static final int REQUEST_CODE_SHARE_DATA = 0;

    /**
     * setEditMode highlights a button only for BRUSH, ERASE and ZOOM. The touch listener paints in
     * BRUSH and ERASE and routes gestures in ZOOM. Finger input in any other mode is reported
     * unhandled.
     */
    private enum EditMode {
        BRUSH, ERASE, ZOOM, FILTER, TIMELOOP, HELP
    }

    private ImageView mHelpButton;
    private View mHelpBrush;
    private View mHelpErase;
    private View mHelpZoom;
    private View mHelpRotate;
    private View mHelpTimeloop;
    private View mHelpPreview;
    private View mHelpNext;

    private ImageView mBrushButton;
    private ImageView mEraseButton;
    private ImageView mZoomButton;
    private ImageView mFilterButton;
    private ImageView mTimeloopButton;
    private ImageView mTimeloopReverse;
    private ImageView mTimeloopRegular;
    private ImageView mTimeloopBounce;
    private ImageView mTimeloopHelpButton;

    private View mTimeloopBar;
    private View mTimeloopHelpOverlay;
    private View mTimeloopHelpReverse;
    private View mTimeloopHelpRegular;
    private View mTimeloopHelpBounce;

    private View mHelpOverlay;

    private View mBottomBar;
    private View mBackButton;
    private View mRotateButton;
    private View mPreviewButton;
    private View mNextButton;
    private PictoreoGLView mVideoView;
    
    /**
     * Built when Preview or Next is clicked; the Next copy is reused by onActivityResult to open
     * the pending-media view after sharing succeeds.
     */
    private CreateMediaRequest mCreateMediaRequest;
    /**
     * Snapshot of the native mask. It is taken in onPause and before Preview or Next, pushed back
     * into PictoreoLib when playback restarts, and copied into the request. It is null until the
     * first snapshot.
     */
    private int[] mEncodedMask;
    private double mLatitude;
    private double mLongitude;
    /**
     * Read from the extras and handed unchanged to the share intent.
     */
    private int mPendingRequestId;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /**
     * Cumulative zoom driven by pinch and double tap, kept in [1, 8]. It is separate from mScale,
     * which holds the library's own scale as saved in onPause.
     */
    private float mScaleFactor = 1.0f;
    private float mScale = 1.0f;
    private float mTranslationX = 0.0f;
    private float mTranslationY = 0.0f;

    /**
     * Normalised to [0, 360) in onCreate, but each rotate tap adds 90 without wrapping, so
     * getCreateMediaRequest reads it modulo 360.
     */
    private int mVideoRotation;
    private int mDeviceOrientation;
    /**
     * -1 means no native video is open. onResume opens one only in that state, and onBackPressed
     * closes it and resets the field to -1.
     */
    private int mNativeVideoId = -1;
    private int mCurrentPlayMode = PictoreoLib.PLAYMODE_BACK_AND_FORTH;
    private int mCurrentEffect = PictoreoLib.EFFECT_NONE;
    /**
     * Set at construction; onBackPressed and a successful share record the elapsed uptime since
     * then.
     */
    private long mStartTime;

    private File mVideoFile;

    /**
     * These two flags track the main and timeloop help overlays. While either one is set, hover
     * help on buttons is suppressed.
     */
    private boolean mIsHelpVisible = false;
    private boolean mIsTimeloopHelpVisible = false;

    private EditMode mCurrentEditMode;
    /**
     * Bound to the main looper, so delayed hide animations and hover-cursor removal run on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = false;
            // Clearing both flags means the next hover over this button starts a fresh 1000 ms
            // wait before the help shows again.
            if (msg.what == MSG_REMOVE_HELP) {
                HoverAnimationInfo hoverInfo = (HoverAnimationInfo) msg.obj;
                if (hoverInfo != null) {
                    hoverInfo.isShowing = false;
                    hoverInfo.isHovering = false;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(hoverInfo.helpView, "alpha", 0f);
                    animator.setInterpolator(new AccelerateInterpolator());
                    animator.start();
                    handled = true;
                }
            } else if (msg.what == MSG_REMOVE_HOVER) {
                // Erases the cursor drawn by PictoreoLib.showHover; the video's hover listener
                // reposts this message on every event, so it fires only after hovering stops.
                PictoreoLib.removeLastHover();
            }
            // Only a hide with a non-null HoverAnimationInfo reports the message as handled.
            return handled;
        }
    });
    /**
     * Maps each hover-enabled button to the state of its help view; filled in setupUiControls and
     * read by mShowViewHelpListener, whose lookup synchronizes on the map.
     */
    private HashMap<View, HoverAnimationInfo> mHoverInfoMap = new HashMap<View, HoverAnimationInfo>();
    private SPenEventLibrary mSPenEventLibrary;

    /**
     * Hover state machine per button. Example: first event at t=0 records the start; an event at
     * t=600 does nothing; an event at t=1050 fades the help in; further events at t=1400 and
     * t=2000 each reschedule the hide, so it fades out at t=2500.
     */
    private SPenHoverListener mShowViewHelpListener = new SPenHoverListener() {
        @Override
        public boolean onHover(View view, MotionEvent event) {
            boolean handled = false;
            HoverAnimationInfo hoverInfo;
            synchronized (mHoverInfoMap) {
                hoverInfo = mHoverInfoMap.get(view);
            }

            if (hoverInfo != null) {
                // When a full help overlay is up, reset this button so hover help cannot stack on
                // top of it, and leave the event unhandled.
                if (mIsHelpVisible || mIsTimeloopHelpVisible) {
                    hoverInfo.isHovering = false;
                    hoverInfo.isShowing = false;
                } else {
                    // Not already showing the help.
                    if (!hoverInfo.isHovering) {
                        hoverInfo.isHovering = true;
                        hoverInfo.hoverStartTime = SystemClock.elapsedRealtime();
                    } else if (!hoverInfo.isShowing) {
                        if (SystemClock.elapsedRealtime() - hoverInfo.hoverStartTime >= HOVER_SHOW_HELP_DELAY) {
                            // Alpha is forced to 0 first so the fade-in always starts from
                            // transparent.
                            hoverInfo.helpView.setAlpha(0);
                            hoverInfo.isShowing = true;
                            ObjectAnimator animator = ObjectAnimator.ofFloat(hoverInfo.helpView, "alpha", 1f);
                            animator.setInterpolator(new AccelerateInterpolator());
                            animator.start();
                        }
                    } else {
                        // Help is showing: drop any pending hide and schedule a fresh one.
                        mHandler.removeMessages(MSG_REMOVE_HELP, hoverInfo);
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_REMOVE_HELP, hoverInfo), HOVER_HIDE_HELP_DELAY);
                    }
                    handled = true;
                }
            }
            return handled;
        }

        @Override
        public void onHoverButtonDown(View v, MotionEvent event) {}

        @Override
        public void onHoverButtonUp(View v, MotionEvent event) {}
    };

    /**
     * mStartTime is taken here rather than in onCreate, so timings include the time before
     * onCreate runs.
     */
    public EditPictoreoActivity() {
        mCurrentEditMode = EditMode.BRUSH;
        mStartTime = SystemClock.uptimeMillis();
        mVideoRotation = 0;
        mDeviceOrientation = 0;
    }

    /**
     * These three overrides supply fixed impression keys for this screen to the
     * ImpressionsActivity hooks.
     */
    @Override
    protected String getTotalImpressionName() {
        return "E_t_T";
    }

    @Override
    protected String getBackTimeImpressionName() {
        return "E_t_C";
    }

    @Override
    protected String getBackClickImpressionName() {
        return "E_b_B";
    }

    /**
     * The S Pen library must exist before setupUiControls registers hover listeners on the
     * buttons. The extras bundle must be present and must hold "video_path", because new
     * File(null) throws a NullPointerException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSPenEventLibrary = new SPenEventLibrary();

        Network.getOAuthStatus(null);

        Utility.initializeScreenBrightness(getWindow(), getContentResolver());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        mGestureDetector = new GestureDetector(this, new GestureListener());

        mVideoFile = new File(getIntent().getExtras().getString("video_path"));
        mVideoRotation = getIntent().getExtras().getInt("video_rotation", 0);
        mDeviceOrientation = getIntent().getExtras().getInt("device_orientation", 0);
        mLatitude = getIntent().getExtras().getDouble("latitude");
        mLongitude = getIntent().getExtras().getDouble("longitude");
        mPendingRequestId = getIntent().getExtras().getInt("pending_request_id");

        // Java's % keeps the sign, so the fix-up maps for example -90 to 270 and 450 to 90.
        mVideoRotation %= 360;
        if (mVideoRotation < 0) {
            mVideoRotation += 360;
        }

        Logger.d(TAG, "Video Rotation " + mVideoRotation + ". "
                + "Device orientation " + mDeviceOrientation);

        // Locks the screen to the orientation the device had when recording; any value other than
        // 0, 90, 180 or 270 leaves the orientation unchanged.
        switch (mDeviceOrientation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
        }

        // The layout has to be inflated before setupUiControls looks up its views.
        setContentView(R.layout.edit_pictoreo_activity);

        // Throwable is caught so that errors, not only exceptions, end the activity. Calling
        // finish() inside onCreate makes the system skip onStart and onResume, so the views left
        // unset here are not used.
        try {
            PictoreoLib.registerVideoLoadedListener(this);
        } catch (Throwable e) {
            Logger.e(TAG, "Failed to load video listener", e);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            return;
        }

        setupUiControls();
    }

    /**
     * A failed open returns a negative id, which reports the current thread to Health and
     * finishes. On later resumes the id is kept and only the GL view resumes. setupVideoView runs
     * on each resume and installs a fresh one-shot restore listener.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mNativeVideoId == -1) {
            mNativeVideoId = PictoreoLib.openVideo(
                    mVideoFile.getAbsolutePath(),
                    START_FRAME);
            if (mNativeVideoId < 0) {
                Logger.e(TAG, "BIG PROBLEM. COULDN'T LOAD VIDEO!!");
                Health.sendReport(Thread.currentThread(), null);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                return;
            }
        } else if (mVideoView != null) {
            mVideoView.onResume();
        }

        setupVideoView();
    }

    /**
     * The native state is copied into fields before the GL view pauses, so the restore listener
     * can reapply it when playback starts again; the view is paused only if it is rendering.
     */
    @Override
    public void onPause() {
        super.onPause();
        mEncodedMask = PictoreoLib.getEncodedMask();
        mScale = PictoreoLib.getScale();
        mTranslationX = PictoreoLib.getTranslationX();
        mTranslationY = PictoreoLib.getTranslationY();
        if (mVideoView != null && mVideoView.isRendering()) {
            mVideoView.onPause();
        }
    }

    @Override
    public void onVideoLoaded() {}

    /**
     * Pinch zoom multiplies into the running factor. Example: 3.0 × 1.5 = 4.5; 6.0 × 2 = 12 clamps
     * to 8, and anything below 1 clamps to 1. The library zooms around the pinch focus point.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too big or too small.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 8.0f));
            PictoreoLib.zoomAt(detector.getFocusX(), detector.getFocusY(), mScaleFactor);
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Each double tap adds 1.5 around the tapped point: 1 → 2.5 → 4 → 5.5 → 7 → 8, where
            // 8.5 is clamped, and then it stays at 8.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor + 1.5f, 8.0f));
            PictoreoLib.zoomAt(e.getX(), e.getY(), mScaleFactor);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // GestureDetector gives the distance since the previous scroll event as previous minus
            // current position, and that delta is passed straight to the library.
            PictoreoLib.scroll(distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only once GestureDetector has ruled out a double tap, so a double tap zooms
            // without also recentring.
            PictoreoLib.centerAt(e.getX(), e.getY());
            return true;
        }
    }

    /**
     * Does nothing if the layout has no video view. The pen, eraser and finger handlers share one
     * listener instance, so they share its stroke state (mIsDrawing, lastX, lastY). A stroke ends
     * on ACTION_UP or ACTION_CANCEL from any of them.
     */
    private void setupVideoView() {
        if (mVideoView != null) {
            mVideoView.setSourceData(
                    true,
                    true,
                    mNativeVideoId,
                    mVideoRotation);

            mVideoView.setFocusable(true);
            mVideoView.setFocusableInTouchMode(true);
            
            mSPenEventLibrary.setSPenCustomHoverIcon(this, mVideoView, null);
            mSPenEventLibrary.setSPenHoverIcon(this, mVideoView, 0);

            mSPenEventLibrary.setSPenTouchListener(mVideoView, new SPenTouchListener() {
                private boolean mIsDrawing = false;
                private int lastX, lastY;

                // Joins each point to the previous one. On the first point of a stroke the
                // previous point is the same point, so the library gets a zero-length segment, a
                // dot, rather than a line from the last stroke's end. The mode is read per call,
                // which is why the pen handlers switch mCurrentEditMode around their drawing.
                private void drawMask(int x, int y, int radius) {
                    boolean erase = mCurrentEditMode == EditMode.ERASE;
                    if (!mIsDrawing) {
                        mIsDrawing = true;
                        lastX = x;
                        lastY = y;
                    }
                    PictoreoLib.updateMaskLine(erase, lastX, lastY, x, y, radius);
                    lastX = x;
                    lastY = y;
                }

                // 10·10^p pixels, truncated: pressure 0 gives 10, 0.5 gives 31 (from 31.6), 1.0
                // gives 100. A pressure above 1 would exceed the maximum, for example 1.2 gives
                // 158.
                private int getRadiusFromPressure(float pressure) {
                    return (int) (SPEN_MIN_TOUCH_RADIUS_PIXELS * Math.pow(Math.E, SPEN_TOUCH_RADIUS_COEFFICIENT * pressure));
                }

                @Override
                public void onTouchButtonDown(View view, MotionEvent event) {
                    Logger.d(TAG, "onTouchButtonDown");
                }
                
                @Override
                public boolean onTouchPenEraser (View view, MotionEvent event){
                    
                    // The pen eraser always erases, whatever the current mode.
                    EditMode previousMode = mCurrentEditMode;
                    // setEditMode also swaps the toolbar icons and hides the main help overlay, so
                    // pen input has those side effects even though the mode is restored
                    // afterwards.
                    setEditMode(EditMode.ERASE);
                    
                    int action = event.getActionMasked();
                    // For DOWN and MOVE, the batched historical samples are drawn oldest first and
                    // then the current sample, so the joined segments follow the pen's real path.
                    // UP and CANCEL draw nothing and only end the stroke.
                    if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL){
                        final int historySize = event.getHistorySize();
                        final int pointerCount = event.getPointerCount();
                        for (int h = 0; h < historySize; h++) {
                            for (int i = 0; i < pointerCount; i++) {
                                int x = (int) event.getHistoricalX(i, h);
                                int y = (int) event.getHistoricalY(i, h);

                                drawMask(x, y, SPEN_MIN_TOUCH_RADIUS_PIXELS);
                            }
                        }
                        for (int i = 0; i < pointerCount; i++) {
                            int x = (int) event.getX(i);
                            int y = (int) event.getY(i);

                            drawMask(x, y, SPEN_MIN_TOUCH_RADIUS_PIXELS);
                        }
                    }

                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        mIsDrawing = false;
                    }
                    
                    // Restore the previous edit mode
                    setEditMode(previousMode);
                    
                    return true;
                }
                
                // Keeps ERASE if that is selected and otherwise paints, so the pen draws even in
                // ZOOM mode. Each sample's radius comes from its own pressure, historical or
                // current.
                public boolean onTouchPen(View view, MotionEvent event) {
                    EditMode previousMode = mCurrentEditMode;
                    setEditMode(previousMode == EditMode.ERASE ? EditMode.ERASE : EditMode.BRUSH);
                    int action = event.getActionMasked();
                    if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL){
                        final int historySize = event.getHistorySize();
                        final int pointerCount = event.getPointerCount();
                        for (int h = 0; h < historySize; h++) {
                            for (int i = 0; i < pointerCount; i++) {
                                int x = (int) event.getHistoricalX(i, h);
                                int y = (int) event.getHistoricalY(i, h);
                                int radius = getRadiusFromPressure(event.getHistoricalPressure(i, h));    
                                drawMask(x, y, radius);
                            }
                        }
                        for (int i = 0; i < pointerCount; i++) {
                            int x = (int) event.getX(i);
                            int y = (int) event.getY(i);
                            int radius = getRadiusFromPressure(event.getPressure(i));
                            drawMask(x, y, radius);
                        }
                    }

                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        mIsDrawing = false;
                    }
                    
                    setEditMode(previousMode);
                    
                    return true;
                }

                @Override
                public void onTouchButtonUp(View view, MotionEvent event) {
                    Logger.d(TAG, "onTouchButtonUp");
                }

                @Override
                public boolean onTouchFinger(View view, MotionEvent event) {
                    boolean handled = true;
                    if (mCurrentEditMode == EditMode.ZOOM) {
                        mScaleDetector.onTouchEvent(event);
                        mGestureDetector.onTouchEvent(event);
                    } else if (mCurrentEditMode == EditMode.BRUSH || mCurrentEditMode == EditMode.ERASE) {
                        int action = event.getActionMasked();
                        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL){
                            final int historySize = event.getHistorySize();
                            final int pointerCount = event.getPointerCount();
                            for (int h = 0; h < historySize; h++) {
                                for (int i = 0; i < pointerCount; i++) {
                                    int x = (int) event.getHistoricalX(i, h);
                                    int y = (int) event.getHistoricalY(i, h);

                                    drawMask(x, y, TOUCH_RADIUS_PIXELS);
                                }
                            }
                            for (int i = 0; i < pointerCount; i++) {
                                int x = (int) event.getX(i);
                                int y = (int) event.getY(i);

                                drawMask(x, y, TOUCH_RADIUS_PIXELS);
                            }
                        }

                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                            mIsDrawing = false;
                        }
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            });

            mSPenEventLibrary.setSPenHoverListener(mVideoView, new SPenHoverListener() {

                @Override
                public void onHoverButtonDown(View view, MotionEvent event) {
                    Logger.d(TAG, "onTouchButtonDown");
                }

                @Override
                public void onHoverButtonUp(View view, MotionEvent event) {
                    Logger.d(TAG, "onTouchButtonUp");
                }

                @Override
                public boolean onHover(View view, MotionEvent event) {
                    // Draws the hover cursor at the minimum pen radius, flagged as an eraser when
                    // ERASE is the current mode, then pushes back the removal message so the
                    // cursor lingers 100 ms after hovering stops.
                    PictoreoLib.showHover(mCurrentEditMode == EditMode.ERASE, (int)event.getX(), (int)event.getY(), SPEN_MIN_TOUCH_RADIUS_PIXELS);
                    mHandler.removeMessages(MSG_REMOVE_HOVER);
                    mHandler.sendEmptyMessageDelayed(MSG_REMOVE_HOVER, REMOVE_HOVER_DELAY);
                    return true;
                }
            });
            
            // One-shot restore: when playback starts, the saved mask (if any), scale, translation
            // and play mode are pushed into the library, and then the listener removes itself. On
            // the first run it applies the defaults: no mask, scale 1, translation 0.
            mVideoView.setOnVideoPlayingStartListener(new PictoreoGLView.VideoPlayingStartListener() {
                @Override
                public void onVideoPlayingStarted() {
                    if (mEncodedMask != null) {
                        PictoreoLib.setEncodedMask(mEncodedMask);
                    }
                    PictoreoLib.setScale(mScale);
                    PictoreoLib.setTranslation(mTranslationX, mTranslationY);
                    PictoreoLib.setPlaybackMode(mCurrentPlayMode);
                    mVideoView.setOnVideoPlayingStartListener(null);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The super call runs first, then the elapsed time is recorded and the native video is
        // closed. Throwable is caught so a close failure is only logged.
        super.onBackPressed();
        Impressions.recordTime(
                "Cp_t_C",
                (int) (SystemClock.uptimeMillis() - mStartTime));
        try {
            if (mNativeVideoId >= 0) {
                PictoreoLib.closeVideo(mNativeVideoId);
                mNativeVideoId = -1;
            }
        } catch (Throwable e) {
            Logger.e(TAG, "Exception closing video id " + mNativeVideoId, e);
        }
    }

    /**
     * Besides clearing the icons, this hides the main help overlay, so every setEditMode call also
     * dismisses it.
     */
    private void resetMainSelections() {
        mBrushButton.setImageResource(R.drawable.ic_brush_off);
        mEraseButton.setImageResource(R.drawable.ic_erase_off);
        mZoomButton.setImageResource(R.drawable.ic_zoom_off);
        mTimeloopButton.setImageResource(R.drawable.ic_timeloop_off);
        mHelpButton.setImageResource(R.drawable.ic_help_off);
        showHelp(false);
    }

    private void resetTimeloopSelections() {
        mTimeloopReverse.setImageResource(R.drawable.ic_timeloop_reverse_off);
        mTimeloopRegular.setImageResource(R.drawable.ic_timeloop_regular_off);
        mTimeloopBounce.setImageResource(R.drawable.ic_timeloop_bounce_off);
        mTimeloopHelpButton.setImageResource(R.drawable.ic_help_off);
    }

    /**
     * FILTER, TIMELOOP and HELP hit the default branch and leave every mode button showing off.
     */
    private void setEditMode(EditMode mode) {
        resetMainSelections();
        mCurrentEditMode = mode;
        switch (mode) {
            case BRUSH:
                mBrushButton.setImageResource(R.drawable.ic_brush_on);
                break;
            case ERASE:
                mEraseButton.setImageResource(R.drawable.ic_erase_on);
                break;
            case ZOOM:
                mZoomButton.setImageResource(R.drawable.ic_zoom_on);
                break;
            default:
                break;
        }
    }

    /**
     * A no-op when the overlay is already in the requested state. Showing it dims the screen with
     * half-transparent black and makes every main help label opaque. Hiding it reverses both.
     */
    private void showHelp(boolean showHelp) {
        if (mIsHelpVisible != showHelp) {
            if (showHelp) {
                mHelpButton.setImageResource(R.drawable.ic_help_on);
                mHelpOverlay.setBackgroundColor(0x80000000);
            } else {
                mHelpButton.setImageResource(R.drawable.ic_help_off);
                mHelpOverlay.setBackgroundColor(0x00000000);
            }
            float visibility = (showHelp ? 1f : 0f); 
            mHelpRotate.setAlpha(visibility);
            mHelpPreview.setAlpha(visibility);
            mHelpNext.setAlpha(visibility);
            mHelpBrush.setAlpha(visibility);
            mHelpErase.setAlpha(visibility);
            mHelpZoom.setAlpha(visibility);
            mHelpTimeloop.setAlpha(visibility);
            mIsHelpVisible = showHelp;
        }
    }

    /**
     * Same toggle for the timeloop bar's overlay and its three labels.
     */
    private void showTimeloopHelp(boolean showHelp) {
        if (mIsTimeloopHelpVisible != showHelp) {
            if (showHelp) {
                mTimeloopHelpButton.setImageResource(R.drawable.ic_help_on);
                mTimeloopHelpOverlay.setBackgroundColor(0x80000000);
            } else {
                mTimeloopHelpButton.setImageResource(R.drawable.ic_help_off);
                mTimeloopHelpOverlay.setBackgroundColor(0x00000000);
            }
            float visibility = (showHelp ? 1f : 0f); 
            mTimeloopHelpReverse.setAlpha(visibility);
            mTimeloopHelpRegular.setAlpha(visibility);
            mTimeloopHelpBounce.setAlpha(visibility);
            mIsTimeloopHelpVisible = showHelp;
        }
    }

    /**
     * The help views are looked up before the buttons because each HoverAnimationInfo holds its
     * help view reference at construction; reordering would store nulls. Timeloop buttons are
     * found inside mTimeloopBar. Each hover-enabled button gets both the shared hover listener and
     * a map entry.
     */
    private void setupUiControls() {
        mBottomBar = findViewById(R.id.bottom_bar);
        mTimeloopBar = findViewById(R.id.timeloop_bar);

        mHelpOverlay = findViewById(R.id.help_overlay);
        mHelpRotate = findViewById(R.id.help_rotate);
        mHelpPreview = findViewById(R.id.help_preview);
        mHelpNext = findViewById(R.id.help_next);
        mHelpBrush = findViewById(R.id.help_brush);
        mHelpErase = findViewById(R.id.help_eraser);
        mHelpZoom = findViewById(R.id.help_zoom);
        mHelpTimeloop = findViewById(R.id.help_timeloop);

        mTimeloopHelpOverlay = findViewById(R.id.timeloop_help_overlay);
        mTimeloopHelpReverse = findViewById(R.id.timeloop_help_reverse);
        mTimeloopHelpRegular = findViewById(R.id.timeloop_help_regular);
        mTimeloopHelpBounce = findViewById(R.id.timeloop_help_bounce);

        mBackButton = findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mBrushButton = (ImageView) findViewById(R.id.brush_button);
        mSPenEventLibrary.setSPenHoverListener(mBrushButton, mShowViewHelpListener);
        mHoverInfoMap.put(mBrushButton, new HoverAnimationInfo(mHelpBrush));
        mBrushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter("E_b_Br");
                setEditMode(EditMode.BRUSH);
            }
        });

        mEraseButton = (ImageView) findViewById(R.id.erase_button);
        mSPenEventLibrary.setSPenHoverListener(mEraseButton, mShowViewHelpListener);
        mHoverInfoMap.put(mEraseButton, new HoverAnimationInfo(mHelpErase));
        mEraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter("E_b_E");
                setEditMode(EditMode.ERASE);
            }
        });

        mZoomButton = (ImageView) findViewById(R.id.zoom_button);
        mSPenEventLibrary.setSPenHoverListener(mZoomButton, mShowViewHelpListener);
        mHoverInfoMap.put(mZoomButton, new HoverAnimationInfo(mHelpZoom));
        mZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter(
                        "E_b_Z");
                setEditMode(EditMode.ZOOM);
            }
        });

        mFilterButton = (ImageView) findViewById(R.id.filter_button);
        mFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click. The chosen effect is applied to the library
                // right away and kept in mCurrentEffect for the request. Unrecognised item ids
                // fall back to no effect.
                Impressions.recordCounter("E_b_F");
                PopupMenu popup = new PopupMenu(EditPictoreoActivity.this, mFilterButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.filters, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.filter_none:
                                mCurrentEffect = PictoreoLib.EFFECT_NONE;
                                break;
                            case R.id.filter_black_while:
                                mCurrentEffect = PictoreoLib.EFFECT_BLACKANDWHITE;
                                break;
                            case R.id.filter_retro:
                                mCurrentEffect = PictoreoLib.EFFECT_RETRO;
                                break;
                            case R.id.filter_vintage:
                                mCurrentEffect = PictoreoLib.EFFECT_VINTAGE;
                                break;
                            case R.id.filter_sepia:
                                mCurrentEffect = PictoreoLib.EFFECT_FT_SEPIA;
                                break;
                            case R.id.filter_posterize:
                                mCurrentEffect = PictoreoLib.EFFECT_FT_POSTERIZE;
                                break;
                            default:
                                mCurrentEffect = PictoreoLib.EFFECT_NONE;
                                break;
                        }
                        PictoreoLib.setEffect(mCurrentEffect);
                        return true;
                    }
                });
                popup.show();
            }
        });

        mTimeloopButton = (ImageView) findViewById(R.id.timeloop_button);
        mSPenEventLibrary.setSPenHoverListener(mTimeloopButton, mShowViewHelpListener);
        mHoverInfoMap.put(mTimeloopButton, new HoverAnimationInfo(mHelpTimeloop));
        mTimeloopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter("E_b_T");
                // Swaps the bottom bar for the timeloop bar; closeTimeloop swaps them back after a
                // play mode is chosen.
                mBottomBar.setVisibility(View.GONE);
                mTimeloopBar.setVisibility(View.VISIBLE);
                showHelp(false);
            }
        });

        mTimeloopReverse = (ImageView) mTimeloopBar.findViewById(R.id.timeloop_reverse_button);
        mSPenEventLibrary.setSPenHoverListener(mTimeloopReverse, mShowViewHelpListener);
        mHoverInfoMap.put(mTimeloopReverse, new HoverAnimationInfo(mTimeloopHelpReverse));
        mTimeloopReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter("E_b_Tr");
                // Each of the three timeloop buttons follows the same steps: store the mode so it
                // is restored after a pause and written into the request, apply it to the library,
                // highlight only this button, and close the bar.
                mCurrentPlayMode = PictoreoLib.PLAYMODE_BACKWARD;
                PictoreoLib.setPlaybackMode(mCurrentPlayMode);
                resetTimeloopSelections();
                mTimeloopReverse.setImageResource(R.drawable.ic_timeloop_reverse_on);
                closeTimeloop();
            }
        });

        mTimeloopRegular = (ImageView) mTimeloopBar.findViewById(R.id.timeloop_regular_button);
        mSPenEventLibrary.setSPenHoverListener(mTimeloopRegular, mShowViewHelpListener);
        mHoverInfoMap.put(mTimeloopRegular, new HoverAnimationInfo(mTimeloopHelpRegular));
        mTimeloopRegular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter("E_b_Tre");
                mCurrentPlayMode = PictoreoLib.PLAYMODE_FORWARD;
                PictoreoLib.setPlaybackMode(mCurrentPlayMode);
                resetTimeloopSelections();
                mTimeloopRegular.setImageResource(R.drawable.ic_timeloop_regular_on);
                closeTimeloop();
            }
        });

        mTimeloopBounce = (ImageView) mTimeloopBar.findViewById(R.id.timeloop_bounce_button);
        mSPenEventLibrary.setSPenHoverListener(mTimeloopBounce, mShowViewHelpListener);
        mHoverInfoMap.put(mTimeloopBounce, new HoverAnimationInfo(mTimeloopHelpBounce));
        mTimeloopBounce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter("E_b_Tb");
                mCurrentPlayMode = PictoreoLib.PLAYMODE_BACK_AND_FORTH;
                PictoreoLib.setPlaybackMode(mCurrentPlayMode);
                resetTimeloopSelections();
                mTimeloopBounce.setImageResource(R.drawable.ic_timeloop_bounce_on);
                closeTimeloop();
            }
        });

        mTimeloopHelpButton = (ImageView) mTimeloopBar.findViewById(R.id.timeloop_help_button);
        mTimeloopHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter("E_b_Th");
                showTimeloopHelp(!mIsTimeloopHelpVisible);
            }
        });

        mHelpButton = (ImageView) findViewById(R.id.help_button);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter("E_b_Tu");
                showHelp(!mIsHelpVisible);
            }
        });

        // Looked up here in onCreate so that setupVideoView, called from onResume, finds it.
        mVideoView = (PictoreoGLView) findViewById(R.id.video_view);

        mRotateButton = findViewById(R.id.rotate_button);
        mSPenEventLibrary.setSPenHoverListener(mRotateButton, mShowViewHelpListener);
        mHoverInfoMap.put(mRotateButton, new HoverAnimationInfo(mHelpRotate));
        mRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter("E_b_R");
                if (mVideoView != null) {
                    // Rotation accumulates in 90° steps, for example four taps from 0 give 360,
                    // which getCreateMediaRequest treats as 0.
                    mVideoRotation += 90;
                    mVideoView.setVideoRotation(mVideoRotation);
                }
            }
        });

        mPreviewButton = findViewById(R.id.preview_button);
        mSPenEventLibrary.setSPenHoverListener(mPreviewButton, mShowViewHelpListener);
        mHoverInfoMap.put(mPreviewButton, new HoverAnimationInfo(mHelpPreview));
        mPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter("E_b_P");

                // The mask is taken from the library first, because getCreateMediaRequest copies
                // it from mEncodedMask. The preview is opened with the flag false, while the
                // post-share view uses true.
                mEncodedMask = PictoreoLib.getEncodedMask();
                mCreateMediaRequest = getCreateMediaRequest();

                startActivity(Intents.getViewPendingMediaIntent(
                        EditPictoreoActivity.this,
                        mCreateMediaRequest,
                        mNativeVideoId,
                        mVideoRotation,
                        mDeviceOrientation,
                        false));
            }
        });

        mNextButton = findViewById(R.id.next_button);
        mSPenEventLibrary.setSPenHoverListener(mNextButton, mShowViewHelpListener);
        mHoverInfoMap.put(mNextButton, new HoverAnimationInfo(mHelpNext));
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Impressions.recordCounter("E_b_N");
                mEncodedMask = PictoreoLib.getEncodedMask();
                mCreateMediaRequest = getCreateMediaRequest();

                // The result comes back through onActivityResult under REQUEST_CODE_SHARE_DATA.
                startActivityForResult(
                        Intents.getSharePictoreoIntent(
                                EditPictoreoActivity.this,
                                mCreateMediaRequest,
                                mPendingRequestId),
                        REQUEST_CODE_SHARE_DATA);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful share matters: it records the time, opens the pending-media view with
        // the request built when Next was clicked, returns RESULT_OK to the caller, and closes
        // this screen.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SHARE_DATA :
                    Impressions.recordTime(
                            "Cp_t_S",
                            (int) (SystemClock.uptimeMillis() - mStartTime));
                    startActivity(Intents.getViewPendingMediaIntent(
                            this,
                            mCreateMediaRequest,
                            mNativeVideoId,
                            mVideoRotation,
                            mDeviceOrientation,
                            true));
                    setResult(Activity.RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    break;
            }
        }
    }

    /**
     * The play mode and effect ints are converted with the generated valueOf(int), so
     * PictoreoLib's constants must share numbers with the proto enums; an unmatched number gives
     * null, which the builder rejects. A null mask adds no mask entries.
     */
    private CreateMediaRequest getCreateMediaRequest() {
        CreateMediaRequest.Builder createMediaBuilder = CreateMediaRequest.newBuilder()
                .setPlaybackSpeed(PlaybackSpeed.NORMAL)
                .setPlaybackMode(PlaybackMode.valueOf(mCurrentPlayMode))
                .setFilterType(FilterType.valueOf(mCurrentEffect))
                .setStartFrame(START_FRAME)
                .setStillFrame(0)
                .setType(MediaType.CINEMAGRAPH)
                .setLocation(Location.newBuilder()
                        .setLatitude(mLatitude)
                        .setLongitude(mLongitude));

        if (mEncodedMask != null) {
            for (int data : mEncodedMask) {
                createMediaBuilder.addEncodedMask(data);
            }
        }

        // Quarter turns map to the opposite direction: three taps from 0 give 270, recorded as
        // NINETY; five taps give 450 % 360 = 90, recorded as TWO_SEVENTY. Values that are not
        // multiples of 90 fall through to ZERO.
        switch (mVideoRotation % 360) {
            case 90:
                createMediaBuilder.setOrientation(MediaOrientation.TWO_SEVENTY);
                break;
            case 180:
                createMediaBuilder.setOrientation(MediaOrientation.ONE_EIGHTY);
                break;
            case 270:
                createMediaBuilder.setOrientation(MediaOrientation.NINETY);
                break;
            case 0:
            default:
                createMediaBuilder.setOrientation(MediaOrientation.ZERO);
        }

        return createMediaBuilder.build();
    }

    /**
     * Per-button hover state. isHovering marks a hover sequence that began at hoverStartTime.
     * isShowing marks that the fade-in has started and hides are being scheduled.
     */
    private class HoverAnimationInfo {
        public View helpView;
        public long hoverStartTime;
        public boolean isShowing;
        public boolean isHovering;
        public HoverAnimationInfo(View view) {
            this.helpView = view;
            hoverStartTime = 0;
            isShowing = false;
            isHovering = false;
        }
    }

    /**
     * Returns to the main bar and hides the timeloop help, so it is not left visible the next time
     * the bar opens.
     */
    private void closeTimeloop() {
        mTimeloopBar.setVisibility(View.GONE);
        mBottomBar.setVisibility(View.VISIBLE);
        showTimeloopHelp(false);
    }
}
