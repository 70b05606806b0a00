/*
 * Runs the main screen: four menu buttons swap fragments into one container, and an animated logo
 * starts video capture. onCreate registers for push messages, builds the menu (which shows the
 * first tab), requests settings from the server, then hands the launch intent to processIntent.
 * onNewIntent sends later intents there too. Those intents can sign out, refresh the current grid,
 * open capture, show one media item or show a user's profile. MenuView keeps the tap state and
 * icons and calls showFragment, which creates fragments lazily and records the one shown in
 * mActiveFragment.
 */
package com.brilemex.pictoreo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilemex.pictoreo.db.PictoreoDatabase;
import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.model.Medias;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.model.Users;
import com.brilemex.pictoreo.proto.Network.GetMediaResponse;
import com.brilemex.pictoreo.proto.Network.Media;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;

public class HomeActivity extends ImpressionsActivity {
	private static final String TAG = "HomeActivity";
	
	private MenuView mMenuView;
	private TextView mHintTextView;	
	/**
	 * The fragment most recently passed to replace; processIntent checks its type to decide
	 * whether a feed refresh applies.
	 */
	private Fragment mActiveFragment = null;
	
	private FeaturedFragment mFeaturedFragment;
	private FeedFragment mFeedFragment;
	private SocialFragment mSocialFragment;
	private ProfileFragment mProfileFragment;
	
	/**
	 * Empty until registerWithGCM reads the device id.
	 */
	private String mGCMRegistrationId = "";
	/**
	 * Its answer for the "capture" key with a 1000 ms window decides whether a logo tap starts
	 * capture.
	 */
	private ClickManager mClickManager = new ClickManager();
	
	/**
	 * Static so other code can ask, through isActive, whether a HomeActivity is in the foreground;
	 * true only between onResume and onPause.
	 */
	private static boolean sIsActive = false;
	
	/**
	 * Shared by the menu listeners, setSelectedView and showFragment; any other value makes
	 * showFragment log an error and leave the container unchanged.
	 */
	private static final int VIEW_FEATURED_INDEX = 0;
	private static final int VIEW_FEED_INDEX = 1;
	private static final int VIEW_SOCIAL_INDEX = 2;
	private static final int VIEW_PROFILE_INDEX = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Failures are caught and logged inside, so onCreate always goes on to build the screen.
		registerWithGCM();		
		
		setContentView(R.layout.home_activity);		
		mHintTextView = (TextView)findViewById(R.id.hint_text);
		
		// Defaults to true, so an intent without this extra opens the featured tab; false opens
		// the feed.
		boolean isNewSession = getIntent().getBooleanExtra("new_session", true);
		// Must come after setContentView, because the constructor looks up views and selects a
		// tab, which commits a fragment.
		mMenuView = new MenuView(isNewSession);
				
		requestPreferences();
		
		Logger.d(TAG, "Process intent from OnCreate");
		// Runs after the menu exists, because several intent paths call mMenuView.setSelectedView.
		processIntent(getIntent());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		GCMRegistrar.onDestroy(this);
	}
	
	public static boolean isActive() {
		return sIsActive;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		sIsActive = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		sIsActive = false;
	}
	
	@Override
	protected String getTotalImpressionName() {
		return null;
	}
	
	@Override
	protected String getBackTimeImpressionName() {
		return null;
	}
	
	@Override
	protected String getBackClickImpressionName() {
		return null;
	}
		
	@Override
	public void onNewIntent(Intent intent) {
		Logger.d(TAG, "Process intent from onNewIntent");
		processIntent(intent);
	}
	
	/**
	 * Local data is cleared first, then the device id is unregistered with the push service and
	 * the server, then the session is reset and the welcome screen started. processIntent finishes
	 * the activity right after this returns.
	 */
	public void signout() {
		PictoreoDatabase.reset(PictoreoDatabase.getInstance(this).getWritableDatabase());
		clearPreferences();
		resetFolders();
		// The id the device holds now: registration may have finished after registerWithGCM read it.
		mGCMRegistrationId = GCMRegistrar.getRegistrationId(this);
		unregisterWithGCM();
		Network.unregisterDevices(null, mGCMRegistrationId);
		Session.resetSession(this);
		  	
		startActivity(Intents.getWelcomeIntent(this, true));
	}
	
	/**
	 * Inner class so it can use findViewById, getString and the activity's hint text; created once
	 * in each onCreate.
	 */
	private class MenuView {
		private static final int DOUBLE_TIME_DELAY_MS = 1000;
		
		private AnimationSet mHintAnimation;
		/**
		 * -1 matches no view index, so the first tap can never count as a double tap.
		 */
		private int mLastTapIndex = -1;
		private long mLastTapTime = 0;
		
		private ImageView mFeaturedImageView;
		private ImageView mFeedImageView;
		private ImageView mSocialImageView;
		private ImageView mProfileImageView;
		private ImageView mPictoreoView;
		
		private View mFeaturedButton;
		private View mFeedButton;
		private View mSocialButton;
		private View mProfileButton;
		
		public MenuView(boolean newSession) {	
			createHintAnimation();
			
			mFeaturedImageView = (ImageView)findViewById(R.id.featured_image);
			mFeaturedButton = findViewById(R.id.featured_button);
			mFeaturedButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (!checkDoubleTap(VIEW_FEATURED_INDEX)) {
		        		Impressions.recordCounter("N_b_F");
		        		setSelectedView(VIEW_FEATURED_INDEX, null, false);
					} else {
		        		Impressions.recordCounter("N_b_Fd");
					}
				}
			});
			// A long press skips the double-tap check and leaves the tap state alone; it always
			// switches views and replays the hint.
			mFeaturedButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
	        		Impressions.recordCounter("N_b_Fl");
	        		setSelectedView(VIEW_FEATURED_INDEX, null, true);
	        		return true;
				}
			});
			
			mFeedImageView = (ImageView)findViewById(R.id.feed_image);
			mFeedButton = findViewById(R.id.feed_button);
			mFeedButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (!checkDoubleTap(VIEW_FEED_INDEX)) {
		        		Impressions.recordCounter("N_b_D");
		        		setSelectedView(VIEW_FEED_INDEX, null, false);
					} else {
		        		Impressions.recordCounter("N_b_Dd");
					}
				}
			});
			mFeedButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
	        		Impressions.recordCounter("N_b_Dl");
	        		setSelectedView(VIEW_FEED_INDEX, null, true);
	        		return true;
				}
			});
			
			mSocialImageView = (ImageView)findViewById(R.id.social_image);
			mSocialButton = findViewById(R.id.social_button);
			mSocialButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (!checkDoubleTap(VIEW_SOCIAL_INDEX)) {
		        		Impressions.recordCounter("N_b_S");
		        		setSelectedView(VIEW_SOCIAL_INDEX, null, false);
					} else {
		        		Impressions.recordCounter("N_b_Sd");
					}
				}
			});
			mSocialButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
	        		Impressions.recordCounter("N_b_Sl");
	        		setSelectedView(VIEW_SOCIAL_INDEX, null, true);
	        		return true;
				}
			});
			
			mProfileImageView = (ImageView)findViewById(R.id.profile_image);
			mProfileButton = findViewById(R.id.profile_button);
			mProfileButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (!checkDoubleTap(VIEW_PROFILE_INDEX)) {
		        		Impressions.recordCounter("N_b_P");
		        		Bundle args = new Bundle();
		        		// A non-null args makes showFragment build a new ProfileFragment, so
		        		// tapping this button reloads the own profile even when a profile is
		        		// already showing.
		        		args.putInt("user_id", Users.getSelf().getId());
		        		setSelectedView(VIEW_PROFILE_INDEX, args, false);
					} else {
		        		Impressions.recordCounter("N_b_Pd");
					}
				}
			});
			mProfileButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
	        		Impressions.recordCounter("N_b_Pl");
					Bundle args = new Bundle();
	        		args.putInt("user_id", Users.getSelf().getId());
	        		setSelectedView(VIEW_PROFILE_INDEX, args, true);
	        		return true;
				}
			});
			
			mPictoreoView = (ImageView)findViewById(R.id.pictoreo);
			
			// The cast requires the layout to give this view an AnimationDrawable; setVisible with
			// restart true starts the frame animation from its first frame.
			AnimationDrawable animatedLogo = (AnimationDrawable)mPictoreoView.getDrawable();
			animatedLogo.setVisible(true, true);
			
			mPictoreoView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (mClickManager.shouldAcceptClick("capture", 1000L)) {
						Impressions.recordCounter("N_b_C");
						// Until the tutorial is completed, the tutorial video editor opens
						// instead; if extraction returns null, normal capture starts.
						if (!Session.hasCompletedTutorial()) {
							File tutorialVideo = Medias.extractTutorialVideo();
							if (tutorialVideo != null) {
					        	startActivity(Intents.getEditPictoreoTutorialIntent(HomeActivity.this, tutorialVideo.getAbsolutePath(),
					        			90, 90));
					        	return;
							}
						}
			            startActivity(Intents.getCaptureVideoIntent(HomeActivity.this, false));
					}
				}
			});
			
			// The first tab is selected with the hint shown, so the user sees the tab's name on
			// arrival.
			if (newSession) {
				setSelectedView(VIEW_FEATURED_INDEX, null, true);
			} else {
				setSelectedView(VIEW_FEED_INDEX, null, true);
			}
		}
		
		/**
		 * Fades the hint in over the first second and starts fading it out at 9 s, finishing at 10
		 * s; fillAfter keeps the final, faded state after the set ends.
		 */
		private void createHintAnimation() {
			mHintAnimation = new AnimationSet(true);
			mHintAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			mHintAnimation.setFillAfter(true);
			Animation	fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setStartOffset(0);
			fadeIn.setDuration(1000);
			mHintAnimation.addAnimation(fadeIn);
			Animation	fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setStartOffset(9000);
			fadeOut.setDuration(1000);
			mHintAnimation.addAnimation(fadeOut);	
		}
		
		// A second tap on the same button within the delay replays the hint instead of switching views.
		private boolean checkDoubleTap(int viewIndex) {
			long curTime = SystemClock.elapsedRealtime();
			// Example: feed tapped at 5000 ms, then at 5800 ms: 800 ≤ 1000, so it is a double tap.
			// The last tap time stays 5000, so a third tap at 6200 gives 1200 and counts as a
			// normal tap.
			boolean isDoubleTap = ((mLastTapIndex == viewIndex) && ((curTime - mLastTapTime) <= MenuView.DOUBLE_TIME_DELAY_MS));
			if (isDoubleTap) {
				mHintTextView.startAnimation(mHintAnimation);
			} else {
				mLastTapIndex = viewIndex;
				mLastTapTime = curTime;
			}
			return isDoubleTap;
		}
		
		/**
		 * All four icons are reset first so that only the chosen one ends up selected. An unknown
		 * index leaves every icon unselected and the hint text unchanged, and showFragment logs an
		 * error.
		 */
		public void setSelectedView(int index, Bundle args, boolean showHint) {
			mFeaturedImageView.setImageResource(R.drawable.ic_featured);
			mFeedImageView.setImageResource(R.drawable.ic_feed);
			mSocialImageView.setImageResource(R.drawable.ic_social);
			mProfileImageView.setImageResource(R.drawable.ic_profile);
			
			switch (index) {
			case VIEW_FEATURED_INDEX:
				mHintTextView.setText(getString(R.string.featured));
				mFeaturedImageView.setImageResource(R.drawable.ic_featured_selected);
				break;
				
			case VIEW_FEED_INDEX:
				mHintTextView.setText(getString(R.string.feed));
				mFeedImageView.setImageResource(R.drawable.ic_feed_selected);
				break;
				
			case VIEW_SOCIAL_INDEX:
				mHintTextView.setText(getString(R.string.social));
				mSocialImageView.setImageResource(R.drawable.ic_social_selected);
				break;
				
			case VIEW_PROFILE_INDEX:
				mHintTextView.setText(getString(R.string.profile));
				mProfileImageView.setImageResource(R.drawable.ic_profile_selected);
				break;
			}
			
			showFragment(index, args);
			
			if (showHint) {
				mHintTextView.startAnimation(mHintAnimation);
			}
		}		
	};
	
	/**
	 * commit writes synchronously, so the preferences are empty before the session is reset and
	 * the welcome screen starts.
	 */
	private void clearPreferences() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
	
	private void resetFolders() {
		// In debug builds the tutorial video and media folders are kept.
		if (!Settings.DEBUG) {
			File tutorialfile = Medias.getTutorialVideoFile();
			tutorialfile.delete();
			
			File imagesFolder = new File(Medias.IMAGES_FOLDER);
			Utility.removeDirectory(imagesFolder);
			
			File videosFolder = new File(Medias.VIDEOS_FOLDER);
			Utility.removeDirectory(videosFolder);
			
			// Recreates the application folders that were just removed.
			Utility.createApplicationFolders();
		}
	}
	
	/**
	 * Extras are checked in a fixed priority: signout, refresh_feed, capture, media, then user_id.
	 * Each of the first four ends processing once it applies. reset_notifications is acted on only
	 * when processing gets past refresh_feed.
	 */
	private void processIntent(Intent intent) {
		boolean signOut = intent.getBooleanExtra("signout", false);
		if (signOut) {
			Logger.d(TAG, "Signing out");
			signout();
			finish();
		} else {		
			boolean refreshFeed = intent.getBooleanExtra("refresh_feed", false);
			if (refreshFeed) {
				// Only a grid-type active fragment is refreshed; otherwise the refresh request is
				// dropped and no other extra is read.
				if ((mActiveFragment != null) && (mActiveFragment instanceof MediaGridFragment)) {
					MediaGridFragment fragment = (MediaGridFragment) mActiveFragment;
					fragment.refreshStream(false);					
				}
				return;
			} 
			
			boolean resetNotifications = intent.getBooleanExtra("reset_notifications", false);
			if (resetNotifications) {
				Notifications.resetPending();
			}
			
			boolean startCapture = intent.getBooleanExtra("capture", false);
	        if (startCapture && !Settings.DEBUG) {
	        	// The feed is selected before capture starts, so returning from capture lands on
	        	// the feed. Debug builds skip this branch entirely.
	        	mMenuView.setSelectedView(VIEW_FEED_INDEX, null, false);	        	
	        	startActivity(Intents.getCaptureVideoIntent(HomeActivity.this, false));	        	
	        	return;
	        }
	        
			Media media = (Media) intent.getSerializableExtra("media");			
			if (media != null) {
				// Wraps the single media item in a one-item response and opens the lightbox at
				// index 0.
				startActivity(Intents.getLightboxIntent(this, GetMediaResponse.newBuilder().addMedia(media).build(), 0, false));
				return;
			}	
			
			// -1 means no user; 0 and above open that user's profile.
			int userId = intent.getIntExtra("user_id", -1);	        
	        if (userId >= 0) {
				Bundle args = new Bundle();
	    		args.putInt("user_id", userId);
	    		mMenuView.setSelectedView(VIEW_PROFILE_INDEX, args, false);
	        }			
		}
	}	
	
	private void requestPreferences() {
		Network.getSettings(null);
	}
	
	private void unregisterWithGCM() {
		try {
			Logger.d(TAG, "Unregistering GCM");
			// Failures are only logged, so signout carries on with the server call and the session
			// reset.
			GCMRegistrar.unregister(this);				
		} catch (Exception ex) {
			Logger.e(TAG, "Failed to unregister with GCM", ex);			
		}		
	}
	
	private void registerWithGCM() {
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			
			mGCMRegistrationId = GCMRegistrar.getRegistrationId(this);		
			// An empty id means this device has no registration yet. Otherwise the stored id is
			// passed to sendRegistration.
			if (mGCMRegistrationId.equals("")) {
				Logger.d(TAG, "Registering GCM");
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");							
			} else {
				Logger.d(TAG, "GCM already registered with id " + mGCMRegistrationId);
				GCMIntentService.sendRegistration(mGCMRegistrationId);			
			}			
		} catch (Exception ex) {
			Logger.e(TAG, "Failed to register with GCM", ex);
		}
	}
	
	/**
	 * Example: tapping Featured while it is already shown finds the fragment added and returns, so
	 * no transaction runs. Feed, Social and Featured reuse a single instance each.
	 */
	private void showFragment(int index, Bundle args) {
		switch (index) {
		case VIEW_FEATURED_INDEX: {
			if (mFeaturedFragment == null) {
				mFeaturedFragment = new FeaturedFragment();
			}
			if (!mFeaturedFragment.isAdded()) {
				mActiveFragment = mFeaturedFragment;
			} else {
				return;
			}
			break;
		}
		
		case VIEW_FEED_INDEX: {
			if (mFeedFragment == null) {
				mFeedFragment = new FeedFragment();
			}
			if (!mFeedFragment.isAdded()) {
				mActiveFragment = mFeedFragment;
			} else {
				return;
			}
			break;
		}
		
		case VIEW_SOCIAL_INDEX: {
			if (mSocialFragment == null) {
				mSocialFragment = new SocialFragment();
			}
			if (!mSocialFragment.isAdded()) {
				mActiveFragment = mSocialFragment;
			} else {
				return;
			}
			break;
		}
		
		case VIEW_PROFILE_INDEX: {
			// Any non-null args forces a fresh instance, so a new user_id never lands on a
			// fragment that is already added.
			if ((mProfileFragment == null) || (args != null)) {
				mProfileFragment = new ProfileFragment();
			}			
			if (!mProfileFragment.isAdded()) {
				mActiveFragment = mProfileFragment;
			} else {
				return;
			}
			break;
		}
		
		default:
			Logger.e(TAG, "Invalid index");
			return;
		}
		// Only the profile paths pass args, and they always get a fresh, unadded fragment, which
		// is when setArguments may be called.
		if (args != null) {
			mActiveFragment.setArguments(args);
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// replace removes whatever the container holds, so only one tab fragment is added at a
		// time; showFragment relies on this when it treats isAdded as "already shown".
		ft.replace(R.id.main_fragment_container, mActiveFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
}
