// Stand-in for the Samsung S Pen SDK's SPenEventLibrary: routes a view's ordinary touch events by
// tool type to onTouchFinger / onTouchPen / onTouchPenEraser and its hover events to onHover. The
// hover icons are the pen device's own and are not drawn here.
package com.samsung.spen.lib.input;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spensdk.applistener.SPenHoverListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

public class SPenEventLibrary {

    public void setSPenTouchListener(View view, final SPenTouchListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getToolType(0)) {
                    case MotionEvent.TOOL_TYPE_ERASER:
                        return listener.onTouchPenEraser(v, event);
                    case MotionEvent.TOOL_TYPE_STYLUS:
                        return listener.onTouchPen(v, event);
                    default:
                        return listener.onTouchFinger(v, event);
                }
            }
        });
    }

    public void setSPenHoverListener(View view, final SPenHoverListener listener) {
        view.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                return listener.onHover(v, event);
            }
        });
    }

    public void setSPenCustomHoverIcon(Context context, View view, Drawable icon) {
    }

    public void setSPenHoverIcon(Context context, View view, int iconType) {
    }
}
