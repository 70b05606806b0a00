/*
 * Plays a pending media item full screen through a native GL video whose id, along with its
 * create-media request, comes in the intent extras. onCreate checks the extras and finishes early
 * if either is missing. onResume hands the video to the GL view, and once GL is ready the
 * request's mask, still frame and playback mode are pushed to the native library. An orientation
 * listener, active between onResume and onPause, resets the native view whenever the rounded
 * device orientation changes. On destroy the native video is closed unless the extras asked to
 * keep it open.
 */
package com.brilemex.pictoreo;

import android.content.Context;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import com.brilemex.pictoreo.camera.Util;
import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.opengl.PictoreoGLView;
import com.brilemex.pictoreo.opengl.PictoreoLib;
import com.brilemex.pictoreo.proto.Network.CreateMediaRequest;
import com.brilemex.pictoreo.proto.Network.PlaybackMode;

import java.util.List;

public class ViewPendingMediaActivity extends ImpressionsActivity
    implements PictoreoGLView.OpenGLInitListener {

  private PictoreoGLView mVideoView;
  private View mCloseButton;
  private MyOrientationEventListener mOrientationListener;

  private static final String TAG = "ViewPendingMedia";
  private CreateMediaRequest mCreateMediaRequest = null;
  /**
   * -1 means there is no native video; it is set back to -1 after closing so the video is closed
   * only once and is not played again.
   */
  private int mNativeVideoId = -1;
  private int mVideoRotation = 0;
  private int mDeviceOrientation = 0;
  /**
   * False leaves the native video open after this screen closes.
   */
  private boolean mCloseVideoOnExit = true;
  /**
   * Rounded device orientation, updated by the listener and passed to the native view on each
   * reset.
   */
  private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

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

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Utility.initializeScreenBrightness(getWindow(), getContentResolver());
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    Bundle extras = getIntent().getExtras();
    mCreateMediaRequest =
        (CreateMediaRequest) extras.getSerializable("create_media_request");
    mVideoRotation = extras.getInt("video_rotation", 0);
    mDeviceOrientation = extras.getInt("device_orientation", 0);
    mNativeVideoId = extras.getInt("native_video_id", -1);
    mCloseVideoOnExit = extras.getBoolean("close_video_on_exit", true);

    // An invalid id and a missing request each finish the activity with their own counter, and in
    // both cases no layout is set.
    if (mNativeVideoId == -1) {
      Impressions.recordCounter("Vp_c_Iv");
      finish();
    } else if (mCreateMediaRequest == null) {
      Impressions.recordCounter("Vp_c_N");
      finish();
    } else {
      // Brings the rotation into 0–359: Java's % keeps the sign, so -90 stays -90 and then becomes
      // 270, while 450 becomes 90.
      mVideoRotation %= 360;
      if (mVideoRotation < 0) {
        mVideoRotation += 360;
      }

      Logger.d(TAG, "Video rotation = " + mVideoRotation + ". Device orientation = " +
          mDeviceOrientation);
      setContentView(R.layout.view_pending_media_activity);
      mVideoView = (PictoreoGLView) findViewById(R.id.video_view);
      mVideoView.setOnOpenGLInitListener(this);
      mCloseButton = findViewById(R.id.close_button);
      mCloseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onBackPressed();
        }
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Started again on every resume because onPause pauses the view's rendering.
    playPictoreo();
    if(mOrientationListener==null){
      // Created once and reused; enabled here and disabled in onPause, so sensor updates arrive
      // only while the screen is in front.
      mOrientationListener = new MyOrientationEventListener(this);
    }
    mOrientationListener.enable();
  }

  private void playPictoreo() {
    // Skipped when the video was never valid or has already been closed.
    if (mNativeVideoId >= 0) {
      mVideoView.setSourceData(false, true, mNativeVideoId, mVideoRotation);
      mVideoView.onResume();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mOrientationListener != null) {
      mOrientationListener.disable();
    }

    // The null check covers an activity finished in onCreate, where no layout and no view were
    // set.
    if (mVideoView != null && mVideoView.isRendering()) {
      mVideoView.onPause();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopPictoreo();

    if (mVideoView != null) {
      // Detaches this activity from the view so it no longer receives GL init callbacks.
      mVideoView.setOnOpenGLInitListener(null);
    }
  }

  private void stopPictoreo() {
    if (mCloseVideoOnExit) {
      if (mNativeVideoId >= 0) {
        PictoreoLib.closeVideo(mNativeVideoId);
        mNativeVideoId = -1;
      }
    }
  }

  @Override
  public void onOpenGLInit() {
    if (mCreateMediaRequest != null) {
      // The native call takes a primitive array, so the boxed list is copied element by element.
      List<Integer> encodedMask = mCreateMediaRequest.getEncodedMaskList();
      if (encodedMask != null) {
        int[] data = new int[encodedMask.size()];
        for (int i = 0; i < encodedMask.size(); i++) {
          data[i] = encodedMask.get(i);
        }
        PictoreoLib.setEncodedMask(data);
      }

      // Zero means no still frame was chosen, so the native setting is left alone.
      if (mCreateMediaRequest.getStillFrame() != 0L) {
        Logger.d(TAG, "Setting still frame to " + mCreateMediaRequest.getStillFrame());
        PictoreoLib.setStillFrame(mCreateMediaRequest.getStillFrame());
      }

      Logger.d(TAG, "Setting Playback Mode to " +
          mCreateMediaRequest.getPlaybackMode().name());
      // Map the request's playback mode number onto the native player's mode.
      switch (mCreateMediaRequest.getPlaybackMode().getNumber()) {
        // Mode numbers without a case here leave the native playback mode as it was.
        case PlaybackMode.FORWARD_VALUE:
          PictoreoLib.setPlaybackMode(PictoreoLib.PLAYMODE_FORWARD);
          break;
        case PlaybackMode.BACKWARD_VALUE:
          PictoreoLib.setPlaybackMode(PictoreoLib.PLAYMODE_BACKWARD);
          break;
        case PlaybackMode.BACK_AND_FORTH_VALUE:
          PictoreoLib.setPlaybackMode(PictoreoLib.PLAYMODE_BACK_AND_FORTH);
          break;
      }

      // Applies the current size and orientation once GL is ready. Before the first sensor reading
      // mOrientation is still ORIENTATION_UNKNOWN.
      onOrientationChanged();
    }
  }

  private void onOrientationChanged() {
    // The reset happens only while the GL view renders; a skipped call before GL init is made up
    // by onOpenGLInit.
    if (mVideoView != null && mVideoView.isRendering()) {
      Logger.d(TAG, "W: " + mVideoView.getWidth() + " H: " +
              mVideoView.getHeight() + " O: " + mOrientation);
      PictoreoLib.resetView(mVideoView.getWidth(), mVideoView.getHeight(),
              mOrientation);
    }
  }

  private class MyOrientationEventListener
          extends OrientationEventListener {
    public MyOrientationEventListener(Context context) {
      super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
      // Ignore unknown orientations and keep the last known one.
      if (orientation == ORIENTATION_UNKNOWN) return;
      // Rounds the raw degree reading, passing the current value along, and only a changed result
      // triggers a reset, so repeated readings that round to the same value cause no work.
      int newOrientation = Util.roundOrientation(orientation, mOrientation);
      if (newOrientation != mOrientation) {
        mOrientation = newOrientation;
        ViewPendingMediaActivity.this.onOrientationChanged();
      }
    }
  }
}
