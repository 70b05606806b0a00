package com.brilemex.pictoreo.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.brilemex.pictoreo.Logger;
import com.brilemex.pictoreo.R;

/**
 * A drawer pulled up from the bottom. Its children are moved down by an offset: open, their top is
 * at topOffset; closed, only the top closedSize of them shows at the bottom of the drawer.
 */
public class ContentDrawer extends FrameLayout {
    private static final String TAG = "ContentDrawer";
    private static final int ANIMATION_DURATION = 250;

    /** The scrolling content of the drawer decides when a downward drag may close it. */
    public interface DraggableContent {
        boolean allowDraggingDown();
    }

    private final int mTopOffset;
    private final int mBottomOffset;
    private final int mClosedSize;
    private final boolean mAllowSingleTap;
    private final int mTouchSlop;
    private DraggableContent mDraggableContent;
    private ValueAnimator mAnimator;
    private boolean mOpen = false;
    private float mOffset = 0;
    private boolean mTracking = false;
    private boolean mDragging = false;
    private float mDownX;
    private float mDownY;
    private float mLastY;

    public ContentDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContentDrawer);
        mTopOffset = a.getDimensionPixelSize(R.styleable.ContentDrawer_topOffset, 0);
        mBottomOffset = a.getDimensionPixelSize(R.styleable.ContentDrawer_bottomOffset, 0);
        mClosedSize = a.getDimensionPixelSize(R.styleable.ContentDrawer_closedSize, 0);
        mAllowSingleTap = a.getBoolean(R.styleable.ContentDrawer_allowSingleTap, true);
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDraggableContent(DraggableContent draggableContent) {
        mDraggableContent = draggableContent;
    }

    public int getClosedSize() {
        return mClosedSize;
    }

    public void animateOpen() {
        animateTo(true);
    }

    /** Closes at once, without animation. */
    public void close() {
        cancelAnimation();
        mOpen = false;
        setOffset(getClosedOffset());
    }

    private int getClosedOffset() {
        return Math.max(mTopOffset, getHeight() - mClosedSize + mBottomOffset);
    }

    private void setOffset(float offset) {
        mOffset = offset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void animateTo(boolean open) {
        cancelAnimation();
        mOpen = open;
        Logger.d(TAG, open ? "Opening" : "Closing");
        mAnimator = ValueAnimator.ofFloat(mOffset, open ? mTopOffset : getClosedOffset());
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are as tall as the open drawer, so all of them shows when it is open.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, getMeasuredHeight() - mTopOffset), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mDragging && (mAnimator == null || !mAnimator.isRunning())) {
            setOffset(mOpen ? mTopOffset : getClosedOffset());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            onDown(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            if (mTracking && !mDragging) {
                checkStartDragging(ev);
            }
            break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            onDown(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            if (mDragging) {
                float offset = mOffset + ev.getY() - mLastY;
                setOffset(Math.max(mTopOffset, Math.min(getClosedOffset(), offset)));
                mLastY = ev.getY();
            } else if (mTracking) {
                checkStartDragging(ev);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mDragging) {
                // The drawer settles in the direction it was dragged.
                animateTo(ev.getY() < mDownY);
            } else if (mTracking && mAllowSingleTap && Math.abs(ev.getY() - mDownY) <= mTouchSlop
                    && Math.abs(ev.getX() - mDownX) <= mTouchSlop) {
                // Only a tap toggles; a drag the content refused leaves the drawer as it is.
                animateTo(!mOpen);
            }
            mTracking = false;
            mDragging = false;
            return true;
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                animateTo(mOpen);
            }
            mTracking = false;
            mDragging = false;
            return true;
        }
        return mTracking;
    }

    private void onDown(MotionEvent ev) {
        // Touches above the content fall through to the views behind the drawer.
        mTracking = ev.getY() >= mOffset;
        mDragging = false;
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastY = mDownY;
    }

    private void checkStartDragging(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        boolean canMove = dy < 0 ? mOffset > mTopOffset
                : mOffset < getClosedOffset()
                        && (mDraggableContent == null || mDraggableContent.allowDraggingDown());
        if (canMove) {
            cancelAnimation();
            mDragging = true;
            mLastY = ev.getY();
            if (getParent() != null) {
                // Keeps a parent pager from taking the drag over.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
