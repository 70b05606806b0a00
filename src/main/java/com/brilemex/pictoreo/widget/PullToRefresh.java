package com.brilemex.pictoreo.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilemex.pictoreo.Logger;
import com.brilemex.pictoreo.R;

/**
 * A simple implementation of a sliding "pull to refresh" view group.
 */
public class PullToRefresh extends ViewGroup {

	private static final String TAG = "PullToRefresh";

	/**
	 * The interface which should be implemented by any views which can be used inside the PullToRefresh view group.
	 * This allows us to move scrolling logic out of the generic view group, and into the view
	 */
	public static interface Refreshable {
		
		public void setOnRefreshFinishListener(OnRefreshFinishListener listener);

		/**
		 * Controls whether the view will currently accept a pull to refresh action
		 * (current, due to the current scroll position within the view itself, versus the scroll position relative to the view as a child of the ViewGroup)
		 */
		public boolean allowPullingToRefresh();

		/**
		 * Called when a refresh is triggered
		 */
		public void onRefreshStart();
	}

	/**
	 * Listens to refresh events, allowing callers to be notified when data has been refreshed. At this point, the PullToRefresh container
	 * slides back closed (with an animator) and resumes normal operations - such as touch scrolling.
	 */
	public static interface OnRefreshFinishListener {
		public void onRefreshFinished();
	}

	private OnRefreshFinishListener mOnRefreshFinishedListener = new OnRefreshFinishListener() {
		@Override
		public void onRefreshFinished() {
			// A refresh can finish before the open animator reaches full height; cancelling it
			// first keeps the two animators from fighting over the offset.
			if (mOpenRefreshAnimator != null && mOpenRefreshAnimator.isRunning()) {
				Logger.d(TAG, "Cancelling mOpenRefreshAnimator");
				mOpenRefreshAnimator.cancel();
			}
			Logger.d(TAG, "Stopped refreshing. Offset = " + getCurrentRefreshOffset());
			mRefreshing = false;
			// Animates through setCurrentRefreshOffset by reflection on the "CurrentRefreshOffset"
			// property name, so renaming the getter or setter silently breaks every open and close
			// animation.
			mCloseRefreshAnimator = ObjectAnimator.ofInt(PullToRefresh.this, "CurrentRefreshOffset", 0).setDuration(250);
			mCloseRefreshAnimator.start();
			// The text and progress are hidden as the view closes; onStartPulling makes them
			// visible again on the next pull.
			mRefreshViewProgress.setVisibility(View.INVISIBLE);
			mRefreshViewText.setVisibility(View.INVISIBLE);
		}
	};


	/**
	 * A reference to the container's preferred content view - we want to use this as the default child to scroll by
	 */
	private int mContentViewId = -1;

	/**
	 * A simple reference to the content view - this view always takes up the whole width and height of the container
	 */
	private View mContentView = null;

	/**
	 * A simple reference to the refreshable content. This allows us to communicate scrolling events with the refreshable content,
	 * as well as trigger refresh events on the content itself in case it is using a different mechanism for triggering refreshes
	 */
	private Refreshable mRefreshable;

	/** The "pull to refresh" view which is displayed behind the content view */
	private RelativeLayout mRefreshView;

	/** A simple text view, used to display "pull down to refresh", versus "refreshing...", depending on the current state */
	private TextView mRefreshViewText;

	/** The arrow image displayed in the refresh view, which is animated based upon when the user should flip it */
	private ImageView mRefreshViewImage;

	/** A progress bar indicating that we're currently refreshign, displayed next to the refresh text */
	private ProgressBar mRefreshViewProgress;

	/** A simple flag used to indicate that we're in the middle of a pull action */
	private boolean mPulling = false;

	/** A simple flag used to indicate that we're currently refreshing */
	private boolean mRefreshing = false;

	/**
	 * This value keeps track of our last pull location - this allows us to track how far we've pulled since the last event
	 */
	private int mLastY;

	/** A flag indicating that we should refresh - this is triggerd when we exceed the appropriate pull range */
	private boolean mShouldRefreshOnRelease = false;

	/** The opening animator for the refresh view */
	private ObjectAnimator mOpenRefreshAnimator = null;

	/** The closing animator for the refresh view */
	private ObjectAnimator mCloseRefreshAnimator = null;

	/**
	 * The animation triggered when we exceed the necessary pull range, and the grab arrow should flip up to indicate
	 * to the user that they need to release
	 */
	private Animation mFlipArrowAnimation;
	{
		mFlipArrowAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mFlipArrowAnimation.setInterpolator(new LinearInterpolator());
		mFlipArrowAnimation.setDuration(250);
		// setFillAfter keeps the arrow flipped after the animation ends until clearAnimation is
		// called.
		mFlipArrowAnimation.setFillAfter(true);
	}

	/**
	 * The animation triggered when the view is pushed back below the pull range, at which point the grab arrow should flip back to
	 * its normal state
	 */
	private Animation mReverseFlipArrowAnimation;
	{
		mReverseFlipArrowAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipArrowAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipArrowAnimation.setDuration(250);
		mReverseFlipArrowAnimation.setFillAfter(true);
	}

	public void setRefreshable(Refreshable refreshable) {
		if (mRefreshable != null) {
			// Detach the listener from the previous Refreshable so its late finish callbacks
			// cannot close this view.
			mRefreshable.setOnRefreshFinishListener(null);
		}

		mRefreshable = refreshable;

		// A null refreshable is not accepted here; it would throw on this call.
		mRefreshable.setOnRefreshFinishListener(mOnRefreshFinishedListener);
	}
	
	public PullToRefresh(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefresh(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh, defStyle, 0);
		int contentViewResId = a.getResourceId(R.styleable.PullToRefresh_content, 0);
		if (contentViewResId == 0) {
			// The content attribute is read as the content view id; a
			// missing value makes the view unusable, so construction fails early.
			throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
		}
		mContentViewId = contentViewResId;
		a.recycle();

		// Inflate the refresh view and add the child
		mRefreshView = (RelativeLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pull_to_refresh, this, false);
		mRefreshViewText = (TextView)mRefreshView.findViewById(R.id.text);
		mRefreshViewImage = (ImageView)mRefreshView.findViewById(R.id.arrow);
		mRefreshViewProgress = (ProgressBar)mRefreshView.findViewById(R.id.progress);
		// Index 0 keeps the refresh view first in child order, behind the content view.
		addView(mRefreshView, 0);

		// Don't cache the whole view - the children are drawn manually in dispatchDraw
		setAlwaysDrawnWithCacheEnabled(false);
	}

	@SuppressWarnings("unused")
	public int getCurrentRefreshOffset() {
		// The refresh view is laid out from -height to 0, so its bottom edge equals how far both
		// children have been pulled down; 0 means fully closed.
		return mRefreshView.getBottom();
	}

	@SuppressWarnings("unused")
	public void setCurrentRefreshOffset(int offset) {
		// Works in deltas because offsetTopAndBottom only shifts views; both children move by the
		// same amount so the refresh view stays attached to the content's top edge.
		int currentY = getCurrentRefreshOffset();
		int deltaY = offset - currentY;
		mRefreshView.offsetTopAndBottom(deltaY);
		mContentView.offsetTopAndBottom(deltaY);
		invalidate();
	}

	@Override
	protected void onFinishInflate() {
		// Store references to all the children - since we know how many there are
		// supposed to be, makes it nice and easy to check for errors, and then
		// reference the proper ones later on.
		if ((mContentView = findViewById(mContentViewId)) == null) {
			throw new IllegalArgumentException("The content attribute is must refer to an existing child.");
		}

		// The refresh view is added in the constructor before inflation, so a valid layout has
		// exactly two children: it plus the single content child.
		if (getChildCount() != 2) {
			throw new IllegalArgumentException("Pull to refresh can only have one child.");
		}

		// Be sure to place them all in a visible state
		mRefreshView.setVisibility(View.VISIBLE);
		mContentView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// We just let our child know which layout specs we were spec'd with
		// rather than putting actual constraints on them.
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Unspecified modes are not supported; the view reports -1 and skips measuring its
		// children.
		if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
			setMeasuredDimension(-1, -1);
			return;
		}
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		// Children are measured AT_MOST the container size, letting them choose a smaller size;
		// onLayout then places them with their measured sizes.
		final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		measureChildren(widthSpec, heightSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Draw the refresh view first, then the content view on top of it
		final long drawingTime = getDrawingTime();
		final View contentView = mContentView;
		final View refreshView = mRefreshView;

		if (refreshView != null) {
			drawChild(canvas, refreshView, drawingTime);
		}

		if (contentView != null) {
			drawChild(canvas, contentView, drawingTime);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The refresh view sits just above the top edge of the content view, and the
		// content view starts at the top; pulling offsets both of them downwards, and a
		// layout keeps the current offset. Padding is ignored.

		final View contentView = mContentView;
		final View refreshView = mRefreshView;
		final int offset = getCurrentRefreshOffset();

		// Place the refresh view entirely above the content view
		refreshView.layout(0, offset - refreshView.getMeasuredHeight(), refreshView.getMeasuredWidth(), offset);

		// Layout the content view at the current offset with its measured size
		contentView.layout(0, offset, contentView.getMeasuredWidth(), offset + contentView.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a pull is active, the drag is already handled in onTouchEvent; intercepting during
		// the close animation would restart a pull on views that are still moving.
		if (mPulling || (mCloseRefreshAnimator != null && mCloseRefreshAnimator.isRunning())) {
			// Don't intercept while already pulling or while the refresh view is closing
			return false;
		} else if (mRefreshing) {
			// Disallow pull to refresh if we're already refreshing
			Logger.d(TAG, "Ignoring touch: Refreshing");

			return false;
		} else if (mRefreshable != null && mRefreshable.allowPullingToRefresh() == false) {
			// Disallow pull to refresh if the child class says we can't
			Logger.d(TAG, "Ignoring touch: Disabled by child");

			return false;
		}

		boolean ret = false;
		// Otherwise, wait for the user to pull down within the view
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = (int)ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			// mLastY is updated on every move so each delta is incremental; without it the total
			// distance would be reapplied on each event.
			int deltaY = (int)(ev.getY() - mLastY);
			mLastY = (int)ev.getY();
			// See if we should grab the event. Assume we should if we're being pulled downwards
			if (deltaY > 0) { // TODO: Horizontal scrolling is not taken into account here.
				onStartPulling();
				moveView(deltaY);
				ret = true;
			} else {
				ret = false;
			}
			break;

		default:
		case MotionEvent.ACTION_UP:
			ret = false;
			break;
		}

		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			// Disallow pull to refresh if we're already refreshing
			Logger.d(TAG, "Ignoring touch: Refreshing");

			return false;
		} else if (mRefreshable != null && mRefreshable.allowPullingToRefresh() == false) {
			// Disallow pull to refresh if the child class says we can't
			Logger.d(TAG, "Ignoring touch: Disabled by child");

			return false;
		}

		boolean ret = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mPulling) {
				mLastY = (int)ev.getY();
				ret = true;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			int deltaY = (int)(ev.getY() - mLastY);
			mLastY = (int)ev.getY();
			if (mPulling) {
				// While pulling, upward moves are applied only if they keep the offset positive;
				// e.g. offset 30 with deltaY -40 is skipped, so the content never slides above the
				// top.
				if (deltaY > 0 || getCurrentRefreshOffset() > -deltaY) {
					moveView(deltaY);
				}
				ret = true;
				break;
			}
			if (deltaY > 0) { // TODO: Horizontal scrolling is not taken into account here.
				onStartPulling();
				moveView(deltaY);
				ret = true;
			} else {
				ret= false;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mPulling) {
				onStopPulling();
				ret = true;
			}
			break;
		}

		return ret;
	}

	private void onStopPulling() {
		// The flag is read before any state changes because it only holds the result of the last
		// threshold crossing in moveView.
		boolean shouldRefresh = mShouldRefreshOnRelease;

		mRefreshViewImage.clearAnimation();
		// Clearing the animation resets the arrow rotation so the next pull starts with it
		// pointing down.
		mRefreshViewImage.setVisibility(View.INVISIBLE);

		if (shouldRefresh) {
			// Trigger a refresh
			Logger.d(TAG, "Started refreshing");

			mRefreshViewProgress.setVisibility(View.VISIBLE);
			mRefreshViewText.setText(getContext().getString(R.string.refreshing));
			mRefreshing = true;

			// Opens to exactly the refresh view's height, leaving it fully visible while the
			// Refreshable works.
			mOpenRefreshAnimator = ObjectAnimator.ofInt(PullToRefresh.this, "CurrentRefreshOffset", mRefreshView.getHeight()).setDuration(250);
			mOpenRefreshAnimator.start();

			if (mRefreshable != null) {
				// The Refreshable is expected to call the listener registered in setRefreshable
				// when done; until then mRefreshing blocks all touches.
				mRefreshable.onRefreshStart();
			}
		} else {
			// Don't do anything - slide back to 0, 0
			mRefreshViewText.setVisibility(View.INVISIBLE);

			mCloseRefreshAnimator = ObjectAnimator.ofInt(PullToRefresh.this, "CurrentRefreshOffset", 0).setDuration(250);
			mCloseRefreshAnimator.start();
		}

		// Cleared after the animators start so the next gesture begins in a fresh state.
		mPulling = false;
		Logger.d(TAG, "Stopped pulling. Offset = " + getCurrentRefreshOffset());
	}

	private void onStartPulling() {
		// Update the flags indicating our current state
		mPulling = true;
		// Each new pull starts disarmed; only moving past the threshold in moveView arms it.
		mShouldRefreshOnRelease = false;

		// Update the UI accordingly
		mRefreshViewText.setText(getContext().getString(R.string.pull_to_refresh));
		mRefreshViewProgress.setVisibility(View.INVISIBLE);
		mRefreshViewImage.setVisibility(View.VISIBLE);
		mRefreshViewText.setVisibility(View.VISIBLE);

		Logger.d(TAG, "Started pulling");
	}

	private void moveView(int dy) {
		// Move both the refresh view and the content by the given amount, and update the
		// refresh indicator when the pull threshold is crossed

		// Moving upwards is only allowed while the content is offset from the top
		if (mContentView.getTop() != 0 || dy >= 0) {
			// Determine if we will transition to the state where the refresh view should display the mini
			// "release to refresh" animation instead of the typical "pull down to refresh"
			int preMoveTop = mRefreshView.getTop();
			mRefreshView.offsetTopAndBottom(dy);
			mContentView.offsetTopAndBottom(dy);
			int postMoveTop = mRefreshView.getTop();
			// The threshold is crossed when the refresh view's top reaches 0, i.e. the whole
			// refresh view is visible. For a 60px header laid out at -60, a pull of 60px or more
			// arms the refresh.
			if (preMoveTop < 0 && postMoveTop >= 0) {
				// Transition to release to refresh
				mShouldRefreshOnRelease = true;

				mRefreshViewText.setText(getContext().getString(R.string.release_to_refresh));
				mRefreshViewImage.clearAnimation();
				mRefreshViewImage.startAnimation(mFlipArrowAnimation);
			} else if (preMoveTop >= 0 && postMoveTop < 0) {
				// Transition back to pull to refresh
				mShouldRefreshOnRelease = false;

				// Reset to pull down state
				mRefreshViewText.setText(getContext().getString(R.string.pull_to_refresh));
				mRefreshViewImage.clearAnimation();
				mRefreshViewImage.startAnimation(mReverseFlipArrowAnimation);
			}

			invalidate();
		}
	}

}
