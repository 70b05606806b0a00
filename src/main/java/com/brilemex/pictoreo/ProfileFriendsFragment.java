/*
 * Lists the users who follow, or are followed by, one user, switched by reset(isFollowers, userId)
 * from the profile screen. Both lists are cached. reset clears them only when the user changes,
 * shows the cached list for the chosen tab, and refresh fetches that list again from the server.
 * Responses are dropped once the fragment is detached or the user has changed. Otherwise they are
 * stored in their own list, but drawn only if their tab is current. The tab, the user id and the
 * from_home flag are saved and restored in both onCreate and onCreateView.
 */
package com.brilemex.pictoreo;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilemex.pictoreo.model.Users;

import java.util.Collections;
import java.util.List;

public class ProfileFriendsFragment extends ListFragment {
	private static final String TAG = "ProfileFriendsFragment";
	private static final String EXTRA_IS_FOLLOWERS = "is_followers";

	/**
	 * Both lists start as immutable empty lists and are only ever swapped whole, never changed in
	 * place.
	 */
	private List<com.brilemex.pictoreo.proto.Network.User> mFollowers = Collections.emptyList();
	private List<com.brilemex.pictoreo.proto.Network.User> mFollowing = Collections.emptyList();
	/**
	 * -1 until reset supplies a user; saved and restored with the tab flag.
	 */
	private int mUserId = -1;
	private UserAdapter mAdapter;

	private boolean mIsFollowers;

  private boolean mFromHome = true;

	private TextView mEmptyView;
  private View mLoadingView;

	private FollowButton.FollowingChangedListener mFollowingChangedListener;

	/**
	 * The listener is forwarded now if the adapter exists; onActivityCreated also passes it to a
	 * new adapter, so the call may come before or after creation.
	 */
	public void setOnFollowingChangedListener(FollowButton.FollowingChangedListener listener) {
		mFollowingChangedListener = listener;
		if (mAdapter != null) {
			mAdapter.setOnFollowingChangedListener(mFollowingChangedListener);
		}
	}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      mIsFollowers = savedInstanceState.getBoolean(EXTRA_IS_FOLLOWERS, true);
      mUserId = savedInstanceState.getInt("user_id", -1);
      mFromHome = savedInstanceState.getBoolean("from_home", true);
    } else {
      Bundle args = getArguments();
      if (args != null) {
        mFromHome = args.getBoolean("from_home", true);
      }
    }

  }

  @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(EXTRA_IS_FOLLOWERS, mIsFollowers);
		outState.putInt("user_id", mUserId);
		outState.putBoolean("from_home", mFromHome);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    // Only when opened from home, an invisible 200-pixel footer is added as empty space after the
    // last row.
    if (mFromHome) {
      // Invisible spacer at the end of the list
      getListView().setFooterDividersEnabled(false); // No footer divider for dummy view

      FrameLayout dummyLayout = new FrameLayout(getActivity());
      dummyLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 200));
      dummyLayout.setVisibility(View.INVISIBLE);

      getListView().addFooterView(dummyLayout);
    }

		mAdapter = new UserAdapter(getActivity());
		mAdapter.setOnFollowingChangedListener(mFollowingChangedListener);
		setListAdapter(mAdapter);
		// Shows whatever list is cached for the current tab, which is empty on a first creation.
		mAdapter.setUsers(mIsFollowers ? mFollowers : mFollowing);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_friends_fragment, container, false);
    mLoadingView = view.findViewById(R.id.loading);
    // Loading is shown and the empty text hidden until a response or an error arrives.
    mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView = (TextView) view.findViewById(android.R.id.empty);
		mEmptyView.setVisibility(View.GONE);

    if (savedInstanceState != null) {
      mIsFollowers = savedInstanceState.getBoolean(EXTRA_IS_FOLLOWERS, true);
      mUserId = savedInstanceState.getInt("user_id", -1);
      mFromHome = savedInstanceState.getBoolean("from_home", true);
    }

		return view;
	}

	/**
	 * Sets this fragment to show followers or following, set a new user, and start the loading process
	 */
	public void reset(boolean isFollowers, int userId) {
		// Clear list if not the same user
		if (mUserId != userId) {
			mFollowers = Collections.emptyList();
			mFollowing = Collections.emptyList();
			mUserId = userId;
		}

		mIsFollowers = isFollowers;
		if (mAdapter != null) {
			mAdapter.setUsers(mIsFollowers ? mFollowers : mFollowing);
		}

		refresh();
	}

	/**
	 * Fetches the current tab's list, then shows the loading view only when nothing is listed yet.
	 * For example, switching back to a tab with 5 cached users keeps them visible and hides the
	 * loading view during the refetch.
	 */
	private void refresh() {
		// Fetch list
		if (mIsFollowers) {
			requestFollowers();
		} else {
			requestFollowing();
		}

		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.GONE);
		}

    if (mLoadingView != null) {
      if (mAdapter == null || mAdapter.getCount() == 0) {
        mLoadingView.setVisibility(View.VISIBLE);
      } else {
        mLoadingView.setVisibility(View.GONE);
      }
    }
	}

	// Communication with server
	private void requestFollowers() {
		// An answer for a user no longer shown is dropped; one for the tab not shown is only kept.
		final int userId = mUserId;
		Network.getFollowers(new Network.ResponseListener() {
			@Override
			public Context getContext() {
				return getActivity();
			}

			@Override
			public void onResponseReceived(com.brilemex.pictoreo.proto.Network.Response response) {
				if (isAdded() && userId == mUserId) {
					// Stored even when the following tab is current, so reset(true, sameUser) can
					// show it later straight from the cache.
					mFollowers = response.getGetFollowers().getFollowerList();
					if (!mIsFollowers) {
						return;
					}
          mLoadingView.setVisibility(View.GONE);
          mEmptyView.setVisibility(View.VISIBLE);
					Logger.d(TAG, "Adding " + mFollowers.size() + " followers to adapter");
					mAdapter.setUsers(mFollowers);

          // Set empty text
					if (Users.isSelf(mUserId)) {
						mEmptyView.setText(R.string.profile_self_no_followers);
					} else {
						mEmptyView.setText(R.string.profile_other_no_followers);
					}
				}
			}

			@Override
			public void onError(String error) {
				// An error is shown only if its tab is still current for the same user; otherwise
				// it is ignored.
				if (isAdded() && userId == mUserId && mIsFollowers) {
					mLoadingView.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
					Logger.e(TAG, "Error getting followers users: " + error);
					mEmptyView.setText(R.string.toast_communication_error);
				}
			}

			@Override
			public Intent getData() {
				return null;
			}
		}, mUserId);
	}

	private void requestFollowing() {
		final int userId = mUserId;
		// Same pattern as requestFollowers: the response is kept in mFollowing, but drawn only
		// while the following tab is current.
		Network.getFollowing(new Network.ResponseListener() {
			@Override
			public void onResponseReceived(com.brilemex.pictoreo.proto.Network.Response response) {
				if (isAdded() && userId == mUserId) {
					mFollowing = response.getGetFollowing().getFollowingList();
					if (mIsFollowers) {
						return;
					}
          mLoadingView.setVisibility(View.GONE);
          mEmptyView.setVisibility(View.VISIBLE);
					Logger.d(TAG, "Adding " + mFollowing.size() + " following to adapter");
					mAdapter.setUsers(mFollowing);

          // Set empty text
					if (Users.isSelf(mUserId)) {
						mEmptyView.setText(R.string.profile_self_no_following);
					} else {
						mEmptyView.setText(R.string.profile_other_no_following);
					}
				}
			}

			@Override
			public void onError(String error) {
				if (isAdded() && userId == mUserId && !mIsFollowers) {
					mLoadingView.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
					Logger.e(TAG, "Error getting following users: " + error);
					mEmptyView.setText(R.string.toast_communication_error);
				}
			}

			@Override
			public Intent getData() {
				return null;
			}

			@Override
			public Context getContext() {
				return getActivity();
			}
		}, mUserId);
	}
}
