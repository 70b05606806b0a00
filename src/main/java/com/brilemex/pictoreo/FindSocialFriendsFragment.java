package com.brilemex.pictoreo;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilemex.pictoreo.db.UserTable;
import com.brilemex.pictoreo.model.Users;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the users found on a social network, each with a follow button, and lets the user follow
 * them all at once.
 */
public class FindSocialFriendsFragment extends ListFragment {
  private static final String TAG = "FindSocialFriendsFragment";

  private UserAdapter mAdapter;
  /**
   * The last users given, kept so users set before the fragment is attached are shown once it is.
   */
  private List<User> mUsers = Collections.emptyList();

  public void setUsers(List<User> users) {
    mUsers = users;
    if (mAdapter != null) {
      mAdapter.setUsers(users);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.find_social_friends_fragment, container, false);
    v.findViewById(R.id.follow_all_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        followAll();
      }
    });
    return v;
  }

  @Override
  public void onActivityCreated(Bundle icicle) {
    super.onActivityCreated(icicle);

    // The adapter keeps the follow changes made through its buttons, so it outlives the view.
    if (mAdapter == null) {
      mAdapter = new UserAdapter(getActivity());
      mAdapter.setUsers(mUsers);
    }
    setListAdapter(mAdapter);
  }

  /**
   * Follows every listed user not followed yet, the way a FollowButton click does, and shows them
   * as followed.
   */
  private void followAll() {
    List<User> users = new ArrayList<User>();
    for (int i = 0; i < mAdapter.getCount(); i++) {
      User user = (User) mAdapter.getItem(i);
      if (!user.getFollowed() && !Users.isSelf(user)) {
        sendFollowRequest(user.getId());
        user = User.newBuilder(user).setFollowed(true).build();
      }
      users.add(user);
    }
    setUsers(users);
  }

  private void sendFollowRequest(final int userId) {
    // Stored as followed before the server answers; an error reverts it.
    UserTable.incrementSelfFollowingCount();
    UserTable.setFollowedByMe(userId, true);

    Network.createFollow(new Network.ResponseListener() {
      @Override
      public void onResponseReceived(Response response) {
      }

      @Override
      public void onError(String errorMessage) {
        UserTable.setFollowedByMe(userId, false);
        UserTable.decrementSelfFollowingCount();
        Logger.e(TAG, "Error creating follow request for " + userId + ": " + errorMessage);
      }

      @Override
      public Context getContext() {
        return getActivity();
      }

      @Override
      public Intent getData() {
        return null;
      }
    }, userId);
  }
}
