/*
 * Lets the user pick Facebook or Twitter and reports the pick to a registered listener, first
 * sending the user through an OAuth screen when that service is not yet connected. The set of
 * connected services is read from Session once the host activity exists. Each button click checks
 * that set, and onActivityResult finishes the OAuth path by matching the request code to the
 * network.
 */
package com.brilemex.pictoreo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.proto.Network.OAuthService;

import java.util.HashSet;

public class SelectSocialNetworkFragment extends Fragment {
	/**
	 * The request codes let onActivityResult tell which OAuth flow returned, so the two values
	 * must stay distinct.
	 */
	private static final int REQUEST_CODE_FACEBOOK_OAUTH = 0;
	private static final int REQUEST_CODE_TWITTER_OAUTH = 1;
	/**
	 * Holds OAuthService numbers, not SocialNetwork ordinals.
	 */
	private HashSet<Integer> mConnectedServices = new HashSet<Integer>();
	/**
	 * Optional; while it is null, both direct selections and OAuth results are dropped without
	 * notice.
	 */
	private SocialNetworkSelectionListener mListener;
	
	public static enum SocialNetwork {
		Facebook,
		Twitter
	}
	
	public interface SocialNetworkSelectionListener {
		public void onSocialNetworkSelected(SocialNetwork network);
	}
	
	public void setSocialNetworkSelectionListener(SocialNetworkSelectionListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Adds to the existing set and never clears it, so entries from an earlier pass stay in
		// it. This runs after onCreateView, but clicks can only come once the view is shown.
		for (OAuthService service : Session.getOAuthServices()) {
			mConnectedServices.add(service.getNumber());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.select_social_network_fragment, container, false);
		
		View facebook = v.findViewById(R.id.facebook);
		facebook.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			  // The tap is counted before the branch, so both the OAuth path and the direct path
			  // are recorded.
			  Impressions.recordCounter("S_b_F");
			  // If the service is not connected, OAuth starts and the selection is reported later
			  // from onActivityResult. If it is connected, the selection is reported at once.
			  if (!mConnectedServices.contains(OAuthService.FACEBOOK.getNumber())) {
  			  startActivityForResult(
  	                    Intents.getOAuthIntent(getActivity(), OAuthService.FACEBOOK),
  	                    REQUEST_CODE_FACEBOOK_OAUTH);
			  } else {
          if (mListener != null) {
            mListener.onSocialNetworkSelected(SocialNetwork.Facebook);
          }
			  }				
			}
		});
		
		View twitter = v.findViewById(R.id.twitter);
		twitter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
	       Impressions.recordCounter("S_b_T");
	       if (!mConnectedServices.contains(OAuthService.TWITTER.getNumber())) {
           startActivityForResult(
                   Intents.getOAuthIntent(getActivity(), OAuthService.TWITTER),
                   REQUEST_CODE_TWITTER_OAUTH);
        } else {
          if (mListener != null) {
            mListener.onSocialNetworkSelected(SocialNetwork.Twitter);
          }
        }				
			}
		});
		
		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Any result other than RESULT_OK, such as a cancelled OAuth screen, notifies nobody. A
	    // request code that matches neither case falls through the switch and also does nothing.
	    if (resultCode == Activity.RESULT_OK) {
	        switch (requestCode) {
	        case REQUEST_CODE_FACEBOOK_OAUTH:
	            if (mListener != null) {
	                mListener.onSocialNetworkSelected(SocialNetwork.Facebook);
	            }
	            break;
	                
	        case REQUEST_CODE_TWITTER_OAUTH:
	            if (mListener != null) {
	                mListener.onSocialNetworkSelected(SocialNetwork.Twitter);
	            }
	            break;
	        }
	    }
	}
}
