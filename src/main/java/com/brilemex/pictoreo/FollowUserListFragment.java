/*
 * A list fragment whose only own state is whether it shows followings or followers. That flag
 * comes from saved state first, then from the arguments, otherwise it defaults to true. It picks
 * the empty-list message and is saved again for recreation.
 */
package com.brilemex.pictoreo;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows list of followings or followers
 */
public class FollowUserListFragment extends ListFragment {

    private boolean mIsFollowing = true;
    public static final String FOLLOWING_BUNDLE_KEY = "following";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved state wins over arguments, so a recreated fragment keeps its mode.
            mIsFollowing = savedInstanceState.getBoolean(FOLLOWING_BUNDLE_KEY, true);
        } else {
            // Non-null arguments without the key yield false (followers), while null arguments
            // yield true.
            mIsFollowing = getArguments() != null ? getArguments().getBoolean(FOLLOWING_BUNDLE_KEY) : true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.follow_user_list_fragment, container, false);
        // The layout must contain a TextView with android.R.id.empty, or setText fails on null.
        TextView empty = (TextView) view.findViewById(android.R.id.empty);
        if (mIsFollowing) {
            empty.setText(R.string.not_following_anyone);
        } else {
            empty.setText(R.string.no_followers);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written under the key onCreate reads back first.
        savedInstanceState.putBoolean(FOLLOWING_BUNDLE_KEY, mIsFollowing);
    }
}
