/*
 * Declares the Java binding to the native pictoreo library: static native methods for setting up
 * and transforming the OpenGL view, opening and closing videos, playback, brush masking, effects,
 * rendering and frame extraction. It also defines int constants for playback modes and effects.
 * The class holds no Java state of its own.
 */
package com.brilemex.pictoreo.opengl;

public class PictoreoLib {
    /**
     * Playback mode codes 0 to 2, in the int form setPlaybackMode takes.
     */
    public static final int PLAYMODE_FORWARD = 0;
    public static final int PLAYMODE_BACKWARD = 1;
    public static final int PLAYMODE_BACK_AND_FORTH = 2;

    /**
     * Effect codes 0 to 5, in the int form setEffect takes.
     */
    public static final int EFFECT_NONE = 0;
    public static final int EFFECT_BLACKANDWHITE = 1;
    public static final int EFFECT_RETRO = 2;
    public static final int EFFECT_VINTAGE = 3;
    public static final int EFFECT_FT_SEPIA = 4;
    public static final int EFFECT_FT_POSTERIZE = 5;

    /**
     * Callback type passed to registerVideoLoadedListener.
     */
    public interface VideoLoadedListener {
        void onVideoLoaded();
    };

    static {
        // Runs once when the class is first initialized, before any native method here can be
        // linked; if the library cannot be found, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("pictoreo");
    }

    public static native void test();
    public static native boolean initOpenGL(int width, int height, boolean fillUpWidth, boolean dragEdgeCrop, int flipHorizontal, int flipVertical);
    public static native void resetView(int width, int height, int orientation);
    public static native void rotateVideo(int rotation);
    public static native float getScale();
    public static native float getTranslationX();
    public static native float getTranslationY();
    public static native int openVideo(String filename, int templateId);
    public static native void closeVideo(int videoId);

    public static native void zoomAt(float x, float y, float factor);
    public static native void centerAt(float x, float y);
    public static native void scroll(float xOffset, float yOffset);
    public static native void setPlaybackSpeed(int playBackSpeed);
    public static native void setPlaybackMode(int playbackMode);
    public static native void setScale(float scale);
    public static native void setTranslation(float x, float y);
    public static native void showHover(boolean show, int x, int y, int radius);
    public static native void updateMask(boolean mask, int x, int y, int brushSize);
    public static native void updateMaskLine(boolean mask, int startX, int startY, int endX, int endY, int brushSize);
    public static native void removeLastHover();
    public static native void resetPlayClock();
    public static native void setEffect(int effectId);
    public static native void setStillFrame(int frameNumber);

    public static native boolean render();

    /**
     * Takes the same int[] form that getEncodedMask returns, so a mask read out can be passed back
     * in.
     */
    public static native void setEncodedMask(int[] data);
    public static native int[] getEncodedMask();
    public static native void registerVideoLoadedListener(VideoLoadedListener videoLoadedListener);

    public static native int getFrameCount(int videoId);
    public static native byte[] getFrame(int frame, int width);

    public static native void setDeviceOrientation(int orientation);
}
