package com.brilemex.pictoreo.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.brilemex.pictoreo.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the video that PictoreoLib opened. The listeners are called on the GL thread.
 */
public class PictoreoGLView extends GLSurfaceView {
    private static final String TAG = "PictoreoGLView";

    public interface OpenGLInitListener {
        void onOpenGLInit();
    }

    public interface VideoPlayingStartListener {
        void onVideoPlayingStarted();
    }

    private volatile boolean mFillUpWidth;
    private volatile boolean mDragEdgeCrop;
    private volatile int mNativeVideoId = -1;
    private volatile int mRotation;
    private volatile boolean mRendering;
    private volatile boolean mPlaying;
    private volatile OpenGLInitListener mOpenGLInitListener;
    private volatile VideoPlayingStartListener mVideoPlayingStartListener;

    public PictoreoGLView(Context context) {
        super(context);
        init();
    }

    public PictoreoGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setEGLContextClientVersion(2);
        setRenderer(new VideoRenderer());
    }

    /**
     * fillUpWidth, dragEdgeCrop and rotation reach PictoreoLib when the surface is (re)created.
     */
    public void setSourceData(boolean fillUpWidth, boolean dragEdgeCrop, int nativeVideoId, int rotation) {
        mFillUpWidth = fillUpWidth;
        mDragEdgeCrop = dragEdgeCrop;
        mNativeVideoId = nativeVideoId;
        mRotation = rotation;
        mPlaying = false;
    }

    public void setVideoRotation(final int rotation) {
        mRotation = rotation;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                PictoreoLib.rotateVideo(rotation);
            }
        });
    }

    /**
     * True from the surface's initialisation until the view is paused.
     */
    public boolean isRendering() {
        return mRendering;
    }

    public void setOnOpenGLInitListener(OpenGLInitListener listener) {
        mOpenGLInitListener = listener;
    }

    public void setOnVideoPlayingStartListener(VideoPlayingStartListener listener) {
        mVideoPlayingStartListener = listener;
    }

    @Override
    public void onPause() {
        super.onPause();
        mRendering = false;
    }

    private class VideoRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (!PictoreoLib.initOpenGL(width, height, mFillUpWidth, mDragEdgeCrop, 0, 0)) {
                Logger.e(TAG, "Could not initialize OpenGL for " + width + "x" + height);
                return;
            }
            PictoreoLib.rotateVideo(mRotation);
            mPlaying = false;
            mRendering = true;

            OpenGLInitListener listener = mOpenGLInitListener;
            if (listener != null) {
                listener.onOpenGLInit();
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Nothing to show until a video is set.
            if (mNativeVideoId < 0 || !PictoreoLib.render() || mPlaying) {
                return;
            }
            mPlaying = true;
            VideoPlayingStartListener listener = mVideoPlayingStartListener;
            if (listener != null) {
                listener.onVideoPlayingStarted();
            }
        }
    }
}
