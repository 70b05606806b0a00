/*
 * Shows one user's profile: the avatar, the username, counts of media, followers and following,
 * and either a follow button or a settings button, with a child list below it. onActivityCreated
 * passes saved state, or else the arguments, to processData. A null bundle there means the
 * logged-in user. processData stores the id, sets up the buttons and restarts a CursorLoader on
 * that user's provider URI, and onLoadFinished fills the views from the first row. The three stat
 * buttons swap the container between one media fragment and one friends fragment, each created on
 * first use and then reused. A newly picked avatar is shown at once, then uploaded on a background
 * thread and either written to the user table or replaced by the previous image on failure.
 */
package com.brilemex.pictoreo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilemex.pictoreo.db.PictoreoProvider;
import com.brilemex.pictoreo.db.UserTable;
import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.model.Medias;
import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.model.Users;

import java.io.File;

/**
 * Fragment for the whole profile window. Shows the current image, username, and number of pictoreos, followers, and following. If
 * logged in User is displayed, shows the edit and settings buttons instead of the follow button. Shows the pictoreos and followers
 * fragments below the username and bubbles.
 */
public class ProfileFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "ProfileFragment";
	/**
	 * The only loader id this fragment creates; onCreateLoader and onLoadFinished ignore any other
	 * id.
	 */
	private static final int LOADER_USER_INFO_ID = 1;

	/**
	 * Request code that onActivityResult matches to tell a photo-picker result from any other.
	 */
	private static final int REQUEST_CODE_PICK_PHOTO = 1;

	/**
	 * Passed as an Integer to the photo-picker intent when choosing an avatar.
	 */
	private static final int AVATAR_SIZE = 256;

	// Views
	private ImageView mAvatarView;

	private SideBarButton mMediaButton;
	private SideBarButton mFollowersButton;
	private SideBarButton mFollowingButton;

	private TextView mUsernameView;

	private View mFollowingView;
	private View mDividerView;
	private FollowButton mFollowButton;

	private View mSettingsButton;

	private View mHelpOverlay;

	// Media/Followers/Following fragments
	private ProfileMediaFragment mMediaFragment;
	/**
	 * A single instance serves both the followers and the following tab; reset(boolean, int)
	 * chooses which list it shows.
	 */
	private ProfileFriendsFragment mFriendsFragment;

	/**
	 * Set only in processData, and -1 when the arguments lack "user_id"; async callbacks compare
	 * their captured id to it to drop results for a user no longer shown.
	 */
	private int mUserId;
  /**
   * Following count from the last loaded row, then moved by one per follow change while the own
   * profile is shown; for example, a loaded 10 becomes 9 after one unfollow in the list.
   */
  private long mSelfFollowingCount = 0;
  /**
   * Read from the "from_home" key (default true); it gates the tutorial overlay and is handed to
   * the friends fragment.
   */
  private boolean mFromHome = true;

    private ClickManager mClickManager = new ClickManager();

    private View.OnClickListener mUpdateAvatarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
      // The picker is started only when the click manager accepts the "avatar" key, so a rejected
      // click opens nothing.
      if (mClickManager.shouldAcceptClick("avatar")) {
        startActivityForResult(Intents.getPickPhotoIntent(getActivity(), true, true, true, Integer.valueOf(AVATAR_SIZE)),
            REQUEST_CODE_PICK_PHOTO);
      }
		}
	};

  /**
   * Installed on the friends fragment. It changes the counter only on the own profile, because
   * only there does the following count track the viewer's own follows.
   */
  private FollowButton.FollowingChangedListener mFollowingChangedListener = new FollowButton.FollowingChangedListener() {
		@Override
		public void onFollowingChanged(int userId, boolean value) {
			if (Users.isSelf(mUserId)) {
        mSelfFollowingCount += value ? 1 : -1;
        mFollowingButton.setLargeText(String.valueOf(mSelfFollowingCount));
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and other request codes are ignored.
		if (requestCode == REQUEST_CODE_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
			String photoPath = data.getStringExtra("pick_photo_result_photo_path");
			final File avatarFile = new File(photoPath);
			// Kept so either failure path can put the old image back.
			final Drawable prevAvatar = mAvatarView.getDrawable();
			Bitmap avatar = BitmapFactory.decodeFile(photoPath);
			// The local file is shown before the upload finishes; on failure it is replaced again
			// by prevAvatar.
			mAvatarView.setImageBitmap(avatar);

			// Async upload it
			final int userId = mUserId;
			// Upload and edit request run off the main thread. userId is captured so callbacks can
			// tell whether the fragment has since moved to another user.
			Thread uploadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A null URL means the upload failed, which leads to the else branch below.
					final String avatarUrl = Utility.uploadFileToStorage(avatarFile);
					if (avatarUrl != null) {
						Logger.d(TAG, "Updating avatar to " + avatarUrl);
						Network.editUser(new Network.ResponseListener() {
							@Override
							public Context getContext() {
								return null;
							}

							@Override
							public void onResponseReceived(com.brilemex.pictoreo.proto.Network.Response response) {
								// Update avatar on the database
								UserTable.updateAvatar(userId, avatarUrl);
								Logger.i(TAG, "New avatar successfully updated");

								// Trigger content observers
								Context c = getActivity();
								// Observers of the user URI are notified only while attached and
								// still showing the same user; the table row is updated either
								// way.
								if (c != null && userId == mUserId) {
									c.getContentResolver().notifyChange(PictoreoProvider.getUserUri(userId), null);
								}
							}

							@Override
							public void onError(String description) {
								Logger.e(TAG, "Error uploading avatar");
								// Views are touched only while attached. The old image is restored
								// only for the same user and only if one existed.
								if (isAdded()) {
									if (mUserId == userId && mAvatarView != null && prevAvatar != null) {
										mAvatarView.setImageDrawable(prevAvatar);
									}
									Context c = getActivity();
									if (c != null) {
										Toast.makeText(c, R.string.toast_error_uploading_avatar, Toast.LENGTH_LONG).show();
									}
								}
							}

							@Override
							public Intent getData() {
								return null;
							}
						}, avatarUrl);
					} else {
						// This branch runs on the upload thread, so the UI work is posted to the
						// main looper.
						Logger.e(TAG, "Error uploading avatar");
						// Display error message
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (isAdded()) {
									if (mUserId == userId && mAvatarView != null && prevAvatar != null) {
										mAvatarView.setImageDrawable(prevAvatar);
									}
									Context c = getActivity();
									if (c != null) {
										Toast.makeText(getActivity(), R.string.toast_error_uploading_avatar, Toast.LENGTH_LONG).show();
									}
								}
							}
						});
					}
				}
			});
			uploadThread.start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume selects the media tab again, so the grid is what shows on return.
		selectMediaView();
  }

  private void processData(Bundle data) {
    if (data == null) {
      // With no bundle, the logged-in user's id is used and the profile counts as opened from
      // home.
      mUserId = Users.getSelf().getId();
      mFromHome = true;
    } else {
      // A missing key yields -1 and a missing flag yields true.
      mUserId = data.getInt("user_id", -1);
      mFromHome = data.getBoolean("from_home", true);
    }

    // The media fragment exists only after selectMediaFragment has run; if it is null here, it is
    // created later with the current id.
    if (mMediaFragment != null) {
      mMediaFragment.setUserId(mUserId);
    }
    updateUi();

		Logger.d(TAG, "Restarting loader for user " + mUserId);
		// Restart loader
		getLoaderManager().destroyLoader(LOADER_USER_INFO_ID);
		// Destroying and restarting makes onCreateLoader run again with the current mUserId, so
		// the URI follows the new user.
		getLoaderManager().restartLoader(LOADER_USER_INFO_ID, null, this);

    // The tutorial overlay appears only on the own profile, opened from home, before the tutorial
    // is marked done; one tap records completion and hides it.
    if (mHelpOverlay != null && mFromHome && Users.isSelf(mUserId) && !Session.hasCompletedProfileTutorial()) {
      mHelpOverlay.setVisibility(View.VISIBLE);
      mHelpOverlay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Session.setCompletedProfileTutorial(getActivity());
          mHelpOverlay.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Own profile gets the settings button, others get the follow button. The follow state starts
   * false until the loaded row supplies followed_by_me.
   */
  private void updateUi() {
    // If own profile, display settings button instead of follow
    if (Users.isSelf(mUserId)) {
      mFollowButton.setVisibility(View.GONE);
      mSettingsButton.setVisibility(View.VISIBLE);
    } else {
      mFollowButton.setVisibility(View.VISIBLE);
      mSettingsButton.setVisibility(View.GONE);
    }
    mFollowButton.setUserId(mUserId);
    mFollowButton.setFollowing(false);
  }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same keys that processData reads back, so a recreated fragment shows the same user.
		outState.putInt("user_id", mUserId);
		outState.putBoolean("from_home", mFromHome);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.d(TAG, "onActivityCreated savedInstanceState = " + savedInstanceState);

    // Saved state wins over arguments, so a recreated fragment keeps the user it last showed
    // rather than the one it was opened with.
    if (savedInstanceState != null) {
      processData(savedInstanceState);
    } else {
      processData(getArguments());
    }
	}

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Unknown ids return null.
    Loader<Cursor> loader = null;
    switch (id) {
      case LOADER_USER_INFO_ID: {
        Logger.d(TAG, "Creating loader for user " + mUserId);
        loader = new CursorLoader(getActivity(), PictoreoProvider.getUserUri(mUserId), null, null, null, null);
        break;
      }
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Results that arrive after the fragment is detached are dropped before any view is touched.
    if (!isAdded()) {
      return;
    }
    if (cursor == null) {
      Logger.e(TAG, "NULL Cursor");
    } else {
      switch (loader.getId()) {
        case LOADER_USER_INFO_ID: {
          Logger.d(TAG, "Loader LOADER_USER_INFO_ID finished");
          loadUserInfo(cursor);
          break;
        }
      }
    }
  }

  private void loadUserInfo(Cursor cursor) {
    // Display user information
    if (!cursor.moveToFirst()) {
      // With no row, the views keep their earlier values, which are the blanks set in onCreateView
      // on a first load.
      Logger.e(TAG, "User " + mUserId + " not found in database");
    } else {
      Logger.d(TAG, "Loading profile for user id " + mUserId + " " + cursor.getString(UserTable.COLUMN_USERNAME_INDEX));

      // Stats
      mMediaButton.setLargeText(String.valueOf(cursor.getLong(UserTable.COLUMN_MEDIA_COUNT_INDEX)));
      mFollowersButton.setLargeText(String.valueOf(cursor.getLong(UserTable.COLUMN_FOLLOWERS_COUNT_INDEX)));
      // Stored so mFollowingChangedListener can adjust it by one later.
      mSelfFollowingCount = cursor.getLong(UserTable.COLUMN_FOLLOWING_COUNT_INDEX);
      mFollowingButton.setLargeText(String.valueOf(mSelfFollowingCount));

      // Following
      mFollowButton.setUserId(mUserId);
      // Any nonzero value counts as followed; the "following" label is shown only then.
      boolean following = cursor.getInt(UserTable.COLUMN_FOLLOWED_BY_ME_INDEX) != 0;
      mFollowButton.setFollowing(following);
      mFollowingView.setVisibility(following ? View.VISIBLE : View.GONE);

      // User info (username and avatar)
      mUsernameView.setText(cursor.getString(UserTable.COLUMN_USERNAME_INDEX));
      // Only the own avatar opens the picker; others have their click listener removed.
      if (Users.isSelf(mUserId)) {
        mAvatarView.setOnClickListener(mUpdateAvatarListener);
      } else {
        mAvatarView.setOnClickListener(null);
      }
      final String avatarUrl = cursor.getString(UserTable.COLUMN_AVATAR_URL_INDEX);
      // A non-empty URL is loaded at the view's measured size. With no URL, the own profile gets
      // the edit placeholder and other profiles keep the current image.
      if (avatarUrl != null && avatarUrl.length() > 0) {
        Medias.loadImageAsync(avatarUrl, mAvatarView.getMeasuredWidth(), mAvatarView.getMeasuredHeight(),
            new Medias.PhotoLoaderListener() {
              @Override
              public void onPhotoLoaded(String urlOrPath, Bitmap picture) {
                mAvatarView.setImageBitmap(picture);
              }

              @Override
              public void onError() {
                // Keep the current image
              }
            }, true);
      } else if (Users.isSelf(mUserId)) {
        mAvatarView.setImageResource(R.drawable.ic_edit_avatar);
      }
    }
  }

  @Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// No cursor reference is kept after loadUserInfo, so there is nothing to release here.
		Logger.d(TAG, "onLoaderReset");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View profileView = inflater.inflate(R.layout.profile_fragment, container, false);

		// Links
    mUsernameView = (TextView) profileView.findViewById(R.id.username);
    mFollowingView = profileView.findViewById(R.id.following_text);
    mDividerView = profileView.findViewById(R.id.divider);
		mAvatarView = (ImageView) profileView.findViewById(R.id.avatar);
		mMediaButton = (SideBarButton) profileView.findViewById(R.id.pictoreos_button);
		mFollowersButton = (SideBarButton) profileView.findViewById(R.id.followers_button);
		mFollowingButton = (SideBarButton) profileView.findViewById(R.id.following_button);
		mFollowButton = (FollowButton) profileView.findViewById(R.id.follow_button);
    mSettingsButton = profileView.findViewById(R.id.settings_button);
    mHelpOverlay = profileView.findViewById(R.id.help_overlay);

		mMediaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        Impressions.recordCounter("P_b_M");
				selectMediaView();
			}
		});
		mFollowersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        Impressions.recordCounter("P_b_F");
        selectFollowersView();
			}
		});
		mFollowingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        Impressions.recordCounter("P_b_Fo");
        selectFollowingView();
			}
		});

    mFollowButton.setShowText(true);
    // This listener only records a counter. The stats change when the loader delivers a new row.
    mFollowButton.setFollowingChangedListener(new FollowButton.FollowingChangedListener() {

      @Override
      public void onFollowingChanged(int userId, boolean following) {
        Impressions.recordCounter(following ? "P_b_FlO" : "P_b_FlF");
      }
    });

    mSettingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Impressions.recordCounter("P_b_S");
        onSettingsClicked();
      }
    });

    // Reset info
    mSelfFollowingCount = 0;
    // Blanks and the default image stay until the loader's first row arrives, and
    // mSelfFollowingCount starts from zero.
    mUsernameView.setText("");
    mFollowingView.setVisibility(View.GONE);
    mDividerView.setVisibility(View.GONE);
    mAvatarView.setImageResource(R.drawable.empty_user_image);
    mMediaButton.setLargeText("");
    mFollowersButton.setLargeText("");
    mFollowingButton.setLargeText("");

		return profileView;
	}

	/**
	 * The grid is created once with the current id. The replace runs only when it is not already
	 * attached, so reselecting the tab adds no transaction.
	 */
	private void selectMediaFragment() {
		if (mMediaFragment == null) {
			mMediaFragment = new ProfileMediaFragment();
			mMediaFragment.setUserId(mUserId);
		}

		if (!mMediaFragment.isAdded()) {
			// Hide divider for Media view, shown for Users view
			mDividerView.setVisibility(View.GONE);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.profile_fragment_container, mMediaFragment);
			ft.commit();
		}
	}

	/**
	 * Arguments are set only on creation, so from_home is the value current when the friends
	 * fragment is first built.
	 */
	private void selectFriendsFragment() {
		if (mFriendsFragment == null) {
			mFriendsFragment = new ProfileFriendsFragment();
      Bundle args = new Bundle();
      args.putBoolean("from_home", mFromHome);
      mFriendsFragment.setArguments(args);
			mFriendsFragment.setOnFollowingChangedListener(mFollowingChangedListener);
		}

		if (!mFriendsFragment.isAdded()) {
			// Show divider for Users view
			mDividerView.setVisibility(View.VISIBLE);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.profile_fragment_container, mFriendsFragment);
			ft.commit();
		}
	}

	/**
	 * All three stat buttons are unfocused before one of them is focused.
	 */
	private void clearSelection() {
		mFollowersButton.setIsFocused(false);
		mFollowingButton.setIsFocused(false);
		mMediaButton.setIsFocused(false);
	}

	private void selectMediaView() {
		clearSelection();
		mMediaButton.setIsFocused(true);
		selectMediaFragment();
	}

	private void selectFollowersView() {
		clearSelection();
		mFollowersButton.setIsFocused(true);

		selectFriendsFragment();
		Logger.d(TAG, "Loading followers for user id " + mUserId);
		// true selects followers; selectFollowingView passes false for following. Either way a
		// fetch starts through refresh.
		mFriendsFragment.reset(true, mUserId);
	}

	private void selectFollowingView() {
		clearSelection();
		mFollowingButton.setIsFocused(true);

		selectFriendsFragment();
		Logger.d(TAG, "Loading following for user id " + mUserId);
		mFriendsFragment.reset(false, mUserId);
	}

  private void onSettingsClicked() {
    startActivity(Intents.getSettingsIntent(getActivity()));
  }
}
