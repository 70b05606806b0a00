// Stand-in, under Robolectric, for the native renderer library "pictoreo" behind
// com.brilemex.pictoreo.opengl.PictoreoLib (registered in robolectric.properties). It draws
// nothing; it keeps what Java sets and reads it back. The mask is a grid of the size initOpenGL
// gets, painted in content coordinates: a view point (x, y) is the content point
// ((x - translationX) / scale, (y - translationY) / scale).
package com.brilemex.stubs;

import com.brilemex.pictoreo.opengl.PictoreoLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(PictoreoLib.class)
public class ShadowPictoreoLib {
    private static final List<String> MP4_CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");

    private static final Map<Integer, String> sVideos = new HashMap<Integer, String>();
    private static int sNextVideoId = 1;
    private static PictoreoLib.VideoLoadedListener sVideoLoadedListener;

    private static int sViewWidth;
    private static int sViewHeight;
    private static int sMaskWidth;
    private static boolean[] sMask = new boolean[0];
    private static float sScale = 1f;
    private static float sTranslationX;
    private static float sTranslationY;

    private static int sEffect;
    private static int sPlaybackMode;
    private static int sPlaybackSpeed;
    private static int sStillFrame;

    @Implementation
    protected static void __staticInitializer__() {
        // No System.loadLibrary("pictoreo").
    }

    /**
     * Starts a clear mask of width x height and an unzoomed view.
     */
    @Implementation
    protected static boolean initOpenGL(int width, int height, boolean fillUpWidth, boolean dragEdgeCrop,
                                        int flipHorizontal, int flipVertical) {
        sViewWidth = width;
        sViewHeight = height;
        sMaskWidth = width;
        sMask = new boolean[width * height];
        sScale = 1f;
        sTranslationX = 0f;
        sTranslationY = 0f;
        return true;
    }

    /**
     * The view changes size; the mask belongs to the content and stays.
     */
    @Implementation
    protected static void resetView(int width, int height, int orientation) {
        sViewWidth = width;
        sViewHeight = height;
    }

    /** Opens an MP4, a file whose first box is its "ftyp"; -1 for any other. */
    @Implementation
    protected static int openVideo(String filename, int templateId) {
        File file = new File(filename);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(4);
            if (!readType(in).equals("ftyp")) {
                return -1;
            }
        } catch (IOException e) {
            return -1;
        }
        int videoId = sNextVideoId++;
        sVideos.put(videoId, filename);
        if (sVideoLoadedListener != null) {
            sVideoLoadedListener.onVideoLoaded();
        }
        return videoId;
    }

    @Implementation
    protected static void closeVideo(int videoId) {
        sVideos.remove(videoId);
    }

    /**
     * Called at once when a video is already open, otherwise by the next openVideo.
     */
    @Implementation
    protected static void registerVideoLoadedListener(PictoreoLib.VideoLoadedListener videoLoadedListener) {
        sVideoLoadedListener = videoLoadedListener;
        if (videoLoadedListener != null && !sVideos.isEmpty()) {
            videoLoadedListener.onVideoLoaded();
        }
    }

    /**
     * The sample count of the MP4's video track (its stsz box), 0 when the file has none, -1 for
     * an id that is not open or a file that can no longer be read.
     */
    @Implementation
    protected static int getFrameCount(int videoId) {
        String filename = sVideos.get(videoId);
        if (filename == null) {
            return -1;
        }
        try (RandomAccessFile file = new RandomAccessFile(filename, "r")) {
            return Math.max(0, countVideoSamples(file, 0, file.length(), new String[1]));
        } catch (IOException e) {
            return -1;
        }
    }

    private static int countVideoSamples(RandomAccessFile file, long start, long end, String[] handler)
            throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            file.seek(pos);
            long size = file.readInt() & 0xffffffffL;
            String type = readType(file);
            int header = 8;
            if (size == 1) {
                size = file.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                break;
            }
            if (type.equals("trak")) {
                handler[0] = null;
            }
            if (MP4_CONTAINERS.contains(type)) {
                int count = countVideoSamples(file, pos + header, pos + size, handler);
                if (count >= 0) {
                    return count;
                }
            } else if (type.equals("hdlr")) {
                // version and flags, pre_defined, then handler_type.
                file.seek(pos + header + 8);
                handler[0] = readType(file);
            } else if (type.equals("stsz") && "vide".equals(handler[0])) {
                // version and flags, sample_size, then sample_count.
                file.seek(pos + header + 8);
                return file.readInt();
            }
            pos += size;
        }
        return -1;
    }

    private static String readType(RandomAccessFile file) throws IOException {
        byte[] type = new byte[4];
        file.readFully(type);
        return new String(type, StandardCharsets.US_ASCII);
    }

    @Implementation
    protected static float getScale() {
        return sScale;
    }

    @Implementation
    protected static float getTranslationX() {
        return sTranslationX;
    }

    @Implementation
    protected static float getTranslationY() {
        return sTranslationY;
    }

    @Implementation
    protected static void setScale(float scale) {
        sScale = scale;
    }

    @Implementation
    protected static void setTranslation(float x, float y) {
        sTranslationX = x;
        sTranslationY = y;
    }

    /**
     * Sets the scale to factor, keeping the content under (x, y) where it is.
     */
    @Implementation
    protected static void zoomAt(float x, float y, float factor) {
        float contentX = (x - sTranslationX) / sScale;
        float contentY = (y - sTranslationY) / sScale;
        sScale = factor;
        sTranslationX = x - contentX * factor;
        sTranslationY = y - contentY * factor;
    }

    /**
     * Moves the content under (x, y) to the middle of the view.
     */
    @Implementation
    protected static void centerAt(float x, float y) {
        sTranslationX += sViewWidth / 2f - x;
        sTranslationY += sViewHeight / 2f - y;
    }

    /**
     * The offsets are a scroll gesture's distances: the content moves the other way.
     */
    @Implementation
    protected static void scroll(float xOffset, float yOffset) {
        sTranslationX -= xOffset;
        sTranslationY -= yOffset;
    }

    @Implementation
    protected static void updateMask(boolean mask, int x, int y, int brushSize) {
        updateMaskLine(mask, x, y, x, y, brushSize);
    }

    /**
     * Sets (mask false) or clears (mask true, erasing) every mask pixel within brushSize view
     * pixels of the segment.
     */
    @Implementation
    protected static void updateMaskLine(boolean mask, int startX, int startY, int endX, int endY, int brushSize) {
        float x0 = (startX - sTranslationX) / sScale;
        float y0 = (startY - sTranslationY) / sScale;
        float x1 = (endX - sTranslationX) / sScale;
        float y1 = (endY - sTranslationY) / sScale;
        float radius = brushSize / sScale;
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length2 = dx * dx + dy * dy;
        int maskHeight = sMaskWidth == 0 ? 0 : sMask.length / sMaskWidth;
        int left = Math.max(0, (int) Math.floor(Math.min(x0, x1) - radius));
        int right = Math.min(sMaskWidth - 1, (int) Math.ceil(Math.max(x0, x1) + radius));
        int top = Math.max(0, (int) Math.floor(Math.min(y0, y1) - radius));
        int bottom = Math.min(maskHeight - 1, (int) Math.ceil(Math.max(y0, y1) + radius));
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                float t = length2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - x0) * dx + (y - y0) * dy) / length2));
                float px = x - (x0 + t * dx);
                float py = y - (y0 + t * dy);
                if (px * px + py * py <= radius * radius) {
                    sMask[y * sMaskWidth + x] = !mask;
                }
            }
        }
    }

    /**
     * Pairs (start, length) of the runs of set pixels, the pixels numbered row by row
     * (y * width + x); a run may go on into the next row.
     */
    @Implementation
    protected static int[] getEncodedMask() {
        int[] runs = new int[sMask.length + 1];
        int count = 0;
        for (int i = 0; i < sMask.length; i++) {
            if (sMask[i]) {
                int start = i;
                while (i < sMask.length && sMask[i]) {
                    i++;
                }
                runs[count++] = start;
                runs[count++] = i - start;
            }
        }
        return Arrays.copyOf(runs, count);
    }

    /**
     * Clears the mask and sets the runs getEncodedMask returns; pixels outside the grid are left
     * out.
     */
    @Implementation
    protected static void setEncodedMask(int[] data) {
        Arrays.fill(sMask, false);
        for (int i = 0; i + 1 < data.length; i += 2) {
            int from = Math.min(Math.max(0, data[i]), sMask.length);
            int to = Math.min(Math.max(from, data[i] + data[i + 1]), sMask.length);
            Arrays.fill(sMask, from, to, true);
        }
    }

    @Implementation
    protected static void setEffect(int effectId) {
        sEffect = effectId;
    }

    @Implementation
    protected static void setPlaybackMode(int playbackMode) {
        sPlaybackMode = playbackMode;
    }

    @Implementation
    protected static void setPlaybackSpeed(int playBackSpeed) {
        sPlaybackSpeed = playBackSpeed;
    }

    @Implementation
    protected static void setStillFrame(int frameNumber) {
        sStillFrame = frameNumber;
    }

    @Implementation
    protected static boolean render() {
        return true;
    }

    @Implementation
    protected static byte[] getFrame(int frame, int width) {
        return null;
    }

    @Implementation
    protected static void test() {
    }

    @Implementation
    protected static void rotateVideo(int rotation) {
    }

    @Implementation
    protected static void showHover(boolean show, int x, int y, int radius) {
    }

    @Implementation
    protected static void removeLastHover() {
    }

    @Implementation
    protected static void resetPlayClock() {
    }

    @Implementation
    protected static void setDeviceOrientation(int orientation) {
    }

    // For tests: what Java set and PictoreoLib has no getter for.

    public static int getEffect() {
        return sEffect;
    }

    public static int getPlaybackMode() {
        return sPlaybackMode;
    }

    public static int getPlaybackSpeed() {
        return sPlaybackSpeed;
    }

    public static int getStillFrame() {
        return sStillFrame;
    }
}
