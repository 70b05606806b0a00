/*
 * Social tab that swaps child fragments into social_fragment_container from two side buttons.
 * Discover shows the user search screen. Find Friends, shown only in debug builds, shows a social
 * network picker. Picking a network shows the social friends list and starts a user search whose
 * results are pushed into that list. Child fragments are created lazily, reused while the view
 * exists, and dropped in onDestroyView.
 */
package com.brilemex.pictoreo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.SearchUsersRequest;

public class SocialFragment extends Fragment {
  private static final String TAG = "SocialFragment";
  
  private FindSocialFriendsFragment       mFindSocialFriendsFragment;
  private SearchFriendsFragment           mSearchFriendsFragment;
  private SelectSocialNetworkFragment     mSelectSocialNetworkFragment;
  private View                            mDiscoverButton;
  private View                            mFindFriendsButton;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with a null parent, so layout params from the container are not applied to the
    // root.
    View view = inflater.inflate(R.layout.social_fragment, null);
    
    mDiscoverButton = view.findViewById(R.id.discovery_button);
    mDiscoverButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Impressions.recordCounter("S_b_D");
        
        // The highlight moves between the two buttons by giving the chosen one the side button
        // drawable and the other a transparent background.
        mFindFriendsButton.setBackgroundResource(android.R.color.transparent);
        mDiscoverButton.setBackgroundResource(R.drawable.bg_social_side_buttons);
        
        showSearchFriendsFragment();
      }
    });
    
    mFindFriendsButton = view.findViewById(R.id.find_friends_button);
    // Outside debug builds the Find Friends button is GONE and has no click listener, so the
    // select and find fragments are never shown.
    if (Settings.DEBUG) {
      mFindFriendsButton.setVisibility(View.VISIBLE);
      mFindFriendsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Impressions.recordCounter("S_b_FF");
          
          mDiscoverButton.setBackgroundResource(android.R.color.transparent);
          mFindFriendsButton.setBackgroundResource(R.drawable.bg_social_side_buttons);
          
          showSelectSocialNetworkFragment();
        }
      });
    } else {
      mFindFriendsButton.setVisibility(View.GONE);
    }
    
    return view;
  }
  
  @Override
  public void onResume() {
    super.onResume();

    // Each resume shows the search screen again, so coming back to this tab lands on discovery.
    showSearchFriendsFragment();
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    
    // Clearing these forces fresh child fragments after the view is recreated. It also makes late
    // search responses find a null list and drop their results.
    mSearchFriendsFragment = null;
    mSelectSocialNetworkFragment = null;
    mFindSocialFriendsFragment = null;
  }
  
  private void showSearchFriendsFragment() {
    if (mSearchFriendsFragment == null) {
      mSearchFriendsFragment = new SearchFriendsFragment();
    }
    
    // The isAdded check skips a transaction when the fragment is already showing. After another
    // fragment replaces it, the same instance is added again.
    if (!mSearchFriendsFragment.isAdded()) {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.replace(R.id.social_fragment_container, mSearchFriendsFragment);
      ft.commit();
    }
  }
  
  private void showSelectSocialNetworkFragment() {
    if (mSelectSocialNetworkFragment == null) {
      mSelectSocialNetworkFragment = new SelectSocialNetworkFragment();
      // The selection listener is attached only when the picker is first created, and the picker
      // is reused afterwards.
      mSelectSocialNetworkFragment.setSocialNetworkSelectionListener(new SelectSocialNetworkFragment.SocialNetworkSelectionListener() {
        @Override
        public void onSocialNetworkSelected(SelectSocialNetworkFragment.SocialNetwork socialNetwork) {
          // The list fragment is created before the search starts, so the response callback finds
          // it non-null.
          showFindSocialFriendsFragment();
          // Any network other than Facebook is searched as Twitter.
          if (socialNetwork == SelectSocialNetworkFragment.SocialNetwork.Facebook) {
            requestSocialFriends(SearchUsersRequest.SearchType.FACEBOOK);
          } else {
            requestSocialFriends(SearchUsersRequest.SearchType.TWITTER);
          }
        }
      });
    }
    
    if (!mSelectSocialNetworkFragment.isAdded()) {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.replace(R.id.social_fragment_container, mSelectSocialNetworkFragment);
      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      ft.commit();
    }
  }
  
  private void showFindSocialFriendsFragment() {
    if (mFindSocialFriendsFragment == null) {
      mFindSocialFriendsFragment = new FindSocialFriendsFragment();
    }
    
    if (!mFindSocialFriendsFragment.isAdded()) {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.replace(R.id.social_fragment_container, mFindSocialFriendsFragment);
      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      ft.commit();
    }
  }
  
  /**
   * Starts a user search of the given type. The reply's user list goes to the find fragment if it
   * still exists, and errors are only logged, leaving the list as it was.
   */
  private void requestSocialFriends(SearchUsersRequest.SearchType searchType) {
    // search for social friends
    Network.searchUsers(new Network.ResponseListener() {
      @Override
      public void onResponseReceived(Response response) {
        // A response that arrives after onDestroyView finds this field null and is dropped.
        if (SocialFragment.this.mFindSocialFriendsFragment != null) {
          SocialFragment.this.mFindSocialFriendsFragment.setUsers(response.getSearchUsers().getUserList());
        }
      }
      
      @Override
      public void onError(String errorMessage) {
        Logger.e(TAG, "Error getting social friends: " + errorMessage);
      }
  
      @Override
      public Intent getData() {
        return null;
      }
      
      @Override
      public Context getContext() {
        // The search uses the hosting activity as its context.
        return getActivity();
      }
    }, searchType, null);
  }
}
