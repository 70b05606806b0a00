package com.brilemex.pictoreo.camera;

import android.view.OrientationEventListener;

public class Util {
    /**
     * Degrees beyond the halfway point (45) that the reading must pass before the rounded
     * orientation changes, so a device held near a boundary does not flip back and forth.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    /**
     * Rounds a sensor orientation (0-359) to 0, 90, 180 or 270. The previous rounded value is kept
     * unless the reading is more than 50 degrees away from it.
     *
     * @param orientationHistory The previous rounded orientation, or -1 for none.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        if (orientationHistory != OrientationEventListener.ORIENTATION_UNKNOWN) {
            // Distance is measured around the circle, so 350 against 0 gives min(350, 10) = 10.
            int distance = Math.abs(orientation - orientationHistory);
            distance = Math.min(distance, 360 - distance);
            if (distance <= 45 + ORIENTATION_HYSTERESIS) {
                return orientationHistory;
            }
        }
        // Adding 45 before the integer division rounds to the nearest 90. For example, 330 becomes
        // 375 / 90 * 90 = 360, and 360 % 360 gives 0.
        return ((orientation + 45) / 90 * 90) % 360;
    }
}
