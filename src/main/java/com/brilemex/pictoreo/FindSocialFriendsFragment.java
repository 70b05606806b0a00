package com.brilemex.pictoreo;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilemex.pictoreo.proto.Network.User;

import java.util.Collections;
import java.util.List;

/**
 * Lists the users found on a social network, each with a follow button.
 */
public class FindSocialFriendsFragment extends ListFragment {
  private UserAdapter mAdapter;
  /**
   * The last users given, kept so users set before the fragment is attached are shown once it is.
   */
  private List<User> mUsers = Collections.emptyList();

  /**
   * Can be called before the fragment is attached. The list is held in mUsers and given to the
   * adapter when onActivityCreated creates it.
   */
  public void setUsers(List<User> users) {
    mUsers = users;
    if (mAdapter != null) {
      mAdapter.setUsers(users);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.find_social_friends_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle icicle) {
    super.onActivityCreated(icicle);

    // The adapter keeps the follow changes made through its buttons, so it outlives the view.
    if (mAdapter == null) {
      mAdapter = new UserAdapter(getActivity());
      mAdapter.setUsers(mUsers);
    }
    // Set on every onActivityCreated, because a recreated view has a new list that still needs the
    // kept adapter.
    setListAdapter(mAdapter);
  }
}
