/*
 * A button that toggles whether the signed-in user follows the user set by setUserId; mUserId is 0
 * until that call. Its own click handler gates clicks through a ClickManager, flips the state,
 * updates icon, background and optional text, tells the FollowingChangedListener, then records an
 * impression counter, updates UserTable ahead of the server reply and sends a follow or unfollow
 * request whose error callback undoes the UserTable change. A listener given to setOnClickListener
 * is kept and run only after that handling.
 */
package com.brilemex.pictoreo;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brilemex.pictoreo.db.UserTable;
import com.brilemex.pictoreo.impressions.Impressions;

/**
 * Custom button that takes different states and chooses the right icon and text
 * according to them.
 */
public class FollowButton extends Button {
    private static final String TAG = "FollowButton";
    /**
     * Passed with the "follow" key only when a click would turn following on, so unfollowing can
     * be undone only after this delay.
     */
    private static final Long MIN_DELAY_BETWEEN_FOLLOW = 30L * 1000;  // 30 seconds

    /**
     * Controls whether updateButtonUi writes label text; false by default, so only icon and
     * background change.
     */
    private boolean mShowText;
    /**
     * switchFollowing flips this before sendFollowRequest reads it, so at request time it holds
     * the state being asked for.
     */
    private boolean mIsFollowing;
    private int mUserId;
    /**
     * The caller's listener, stored here because setOnClickListener is overridden; the view's real
     * listener is the one installed in init.
     */
    private OnClickListener mOnClickListener;
    private ClickManager mClickManager = new ClickManager();
    private FollowingChangedListener mFollowingChangedListener;

    public interface FollowingChangedListener {
        void onFollowingChanged(int userId, boolean isFollowing);
    }

    public FollowButton(Context context) {
        super(context);
        init();
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Calls super because this class's own setOnClickListener only stores the listener and
        // would not attach this handler.
        super.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click rejected under "follow_unfollow" does nothing at all, not even the
                // caller's listener.
                if (mClickManager.shouldAcceptClick("follow_unfollow")) {
                    // Make sure that after unfollowing the user for 'MIN_DELAY_BETWEEN_FOLLOW'
                    // milliseconds it is not possible to follow again.
                    if (!mIsFollowing &&
                            !mClickManager.shouldAcceptClick(
                                    "follow",
                                    MIN_DELAY_BETWEEN_FOLLOW)) {
                        // Reached only when not following and the "follow" key rejects the click;
                        // state, table and server are left untouched.
                        Context context = getContext();
                        Toast.makeText(
                                context,
                                context.getString(R.string.toast_cannot_follow_yet),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Switching first makes sendFollowRequest get the new state: false becomes
                        // true, so createFollow is sent.
                        switchFollowing();
                        sendFollowRequest(mIsFollowing);
                        if (mOnClickListener != null) {
                            mOnClickListener.onClick(v);
                        }
                    }
                }
            }
        });
    }

    /**
     * Click-gating state is reset whenever a different user is bound.
     */
    public void setUserId(int userId) {
        mUserId = userId;
        mClickManager.reset();
    }

    /**
     * Shows or hides the button text.
     */
    public void setShowText(boolean showText) {
        if (showText) {
            // Pixel gap between icon and text: 10 when the label shows, 0 for an icon-only button.
            setCompoundDrawablePadding(10);
        } else {
            setCompoundDrawablePadding(0);
        }
        mShowText = showText;
        updateButtonUi();
    }

    /**
     * Sets following status of the button.
     */
    public void setFollowing(boolean isFollowing) {
        mIsFollowing = isFollowing;
        updateButtonUi();
    }

    public void switchFollowing() {
        // setFollowing refreshes the UI first; the listener then receives the new value, e.g. true
        // right after following.
        setFollowing(!mIsFollowing);
        if (mFollowingChangedListener != null) {
            mFollowingChangedListener.onFollowingChanged(mUserId, mIsFollowing);
        }
    }

    /**
     * Updates the UI of the button according to current state.
     */
    private void updateButtonUi() {
        int iconId, textId, backgroundId;
        if (mIsFollowing) {
            iconId = R.drawable.ic_unfollow;
            textId = R.string.following;
            backgroundId = R.drawable.secondary_button;

        } else {
            iconId = R.drawable.ic_follow;
            textId = R.string.follow;
            backgroundId = R.drawable.primary_button;
        }

        setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        setBackgroundResource(backgroundId);

        // With mShowText false the text is not touched, so any earlier text stays.
        if (mShowText) {
            setText(getContext().getString(textId));
        }
    }

    private void sendFollowRequest(boolean isFollow) {
        // We assume the server will respond success for follow/unfollow. If error,
        // we revert the locally stored follow status, of the user the request was for.
        final int userId = mUserId;

        // Following adds one to the self following count and marks the user followed before the
        // request; onError reverses both for the captured userId.
        if (isFollow) {
            Impressions.recordCounter("F_b_O");
            UserTable.incrementSelfFollowingCount();
            UserTable.setFollowedByMe(mUserId, true);

            Network.createFollow(new Network.ResponseListener() {

                // Success needs no work, because the local table was already updated before
                // sending.
                @Override
                public void onResponseReceived(com.brilemex.pictoreo.proto.Network.Response response) {
                }

                @Override
                public void onError(String errorMessage) {
                    UserTable.setFollowedByMe(userId, false);
                    UserTable.decrementSelfFollowingCount();
                    Logger.e(TAG, "Error creating follow request for "
                            + userId + ": " + errorMessage);
                }

                @Override
                public Context getContext() {
                    return FollowButton.this.getContext();
                }

                @Override
                public Intent getData() {
                    return null;
                }
            }, mUserId);

        } else {
            // Unfollowing mirrors the follow branch: local changes first, restored in onError.
            Impressions.recordCounter("F_b_F");
            UserTable.setFollowedByMe(mUserId, false);
            UserTable.decrementSelfFollowingCount();

            Network.deleteFollow(new Network.ResponseListener() {

                @Override
                public void onResponseReceived(com.brilemex.pictoreo.proto.Network.Response response) {
                }

                @Override
                public void onError(String errorMessage) {
                    UserTable.setFollowedByMe(userId, true);
                    UserTable.incrementSelfFollowingCount();
                    Logger.e(TAG, "Error deleting follow request for "
                            + userId + ": " + errorMessage);
                }

                @Override
                public Context getContext() {
                    return FollowButton.this.getContext();
                }

                @Override
                public Intent getData() {
                    return null;
                }
            }, mUserId);
        }
    };

    /**
     * Does not replace the view's listener; it only stores the caller's, which init's handler
     * calls after an accepted toggle.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setFollowingChangedListener(FollowingChangedListener followingChangedListener) {
        mFollowingChangedListener = followingChangedListener;
    }
}
