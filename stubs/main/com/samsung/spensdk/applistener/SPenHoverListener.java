// Stand-in for the Samsung S Pen SDK's SPenHoverListener: the hover callbacks SPenEventLibrary
// routes a view's hover events to.
package com.samsung.spensdk.applistener;

import android.view.MotionEvent;
import android.view.View;

public interface SPenHoverListener {
    boolean onHover(View view, MotionEvent event);

    void onHoverButtonDown(View view, MotionEvent event);

    void onHoverButtonUp(View view, MotionEvent event);
}
