/*
 * Shows six on/off notification toggles, three for email and three for push, kept in the default
 * SharedPreferences, along with about, feedback and sign-out buttons. Each toggle view maps to a
 * SettingInfo in mSettingMap, so one shared click listener can flip the stored boolean and redraw
 * that view. On every pause, all stored preferences are sent to the server. mInitialPrefs holds
 * the values last accepted by the server, and a failed upload writes them back and shows a toast.
 */
package com.brilemex.pictoreo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.brilemex.pictoreo.Network.ResponseListener;
import com.brilemex.pictoreo.impressions.ImpressionsActivity;
import com.brilemex.pictoreo.model.Users;
import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.Setting;
import com.brilemex.pictoreo.proto.Network.Setting.SettingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends ImpressionsActivity {
	private static final String TAG = "SettingsActivity";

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
	
	/**
	 * Binds a toggle view to its preference key, its label string, and the drawables shown for the
	 * on and off states.
	 */
	private class SettingInfo {
		public String key;
		public int textResourceId;
		public int onResourceId;
		public int offResourceId;
		
		public SettingInfo(String key, int textId, int onId, int offId) {
			this.key = key;
			this.textResourceId = textId;
			this.onResourceId = onId;
			this.offResourceId = offId;
		}
	}
	
	private SharedPreferences mPreferences;
	private View mBackButton;
	private TextView mEmailNewMedia;
	private TextView mEmailNewComment;
	private TextView mEmailNewFollower;
	private TextView mNotificationsNewMedia;
	private TextView mNotificationsNewComment;
	private TextView mNotificationsNewFollower;
	private View mAboutButton;
	private View mSendFeedbackButton;
	private View mSignoutButton;
	private HashMap<View, SettingInfo> mSettingMap;
	/**
	 * Snapshot of every stored preference taken in onCreate and after each upload the server took;
	 * onError writes it back if the upload fails.
	 */
	private Map<String, ?> mInitialPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		// The map and the preferences must exist before setupUi runs, because setupUi fills the
		// map and reads each key to draw its toggle.
		mSettingMap = new HashMap<View, SettingInfo>();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mInitialPrefs = mPreferences.getAll();
		setupUi();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Uploads on every pause, whether or not a toggle changed, as long as at least one
		// preference is stored.
		uploadSettings();
	}
	
	private OnClickListener mSettingClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mSettingMap == null || mPreferences == null) {
				return;
			}
			
			SettingInfo info = mSettingMap.get(v);
			if (info != null) {
				// A key that was never set reads as true, so each toggle starts on; the first tap
				// on a fresh key reads true and stores false. commit writes synchronously, so
				// updateSettingUi below already sees the new value.
				boolean oldVal = mPreferences.getBoolean(info.key, true);
				mPreferences.edit().putBoolean(info.key, !oldVal).commit();
				updateSettingUi(v);
			}
		}
		
	};
	
	private void updateSettingUi(View view) {
		// Returns early for views that are not TextViews and for calls made before onCreate has
		// set up the map and the preferences.
		if (view == null || !(view instanceof TextView) || mSettingMap == null || mPreferences == null) {
			return;
		}
		
		TextView tv = (TextView) view;
		
		SettingInfo info = mSettingMap.get(tv);
		if (info != null && tv != null) {
			boolean on = mPreferences.getBoolean(info.key, true);
			// The label is the setting name plus its on or off word, filled into
			// settings_setting_status. The drawable for the current state goes in the top slot,
			// above the text.
			tv.setText(getString(R.string.settings_setting_status, getString(info.textResourceId), getString(on ? R.string.on : R.string.off)));
			tv.setCompoundDrawablesWithIntrinsicBounds(0, on ? info.onResourceId : info.offResourceId, 0, 0);
		}		
	}
	
	private void setupUi() {
		mBackButton = findViewById(R.id.back_button);
		mBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Each toggle follows the same three steps. The map entry must be put before
		// updateSettingUi, which looks the view up and draws nothing without it.
		mEmailNewMedia = (TextView) findViewById(R.id.email_new_media_button);
		// uploadSettings sends these key strings to the server as SettingType names, so each one
		// has to match a SettingType constant.
		mSettingMap.put(mEmailNewMedia, new SettingInfo("EMAIL_NEW_MEDIA", R.string.settings_new_media, R.drawable.ic_settings_media_on, R.drawable.ic_settings_media_off));
		mEmailNewMedia.setOnClickListener(mSettingClickListener);
		updateSettingUi(mEmailNewMedia);
		
		mEmailNewComment = (TextView) findViewById(R.id.email_new_comment_button);
		mSettingMap.put(mEmailNewComment, new SettingInfo("EMAIL_NEW_COMMENT", R.string.settings_new_comment, R.drawable.ic_settings_comments_on, R.drawable.ic_settings_comments_off));
		mEmailNewComment.setOnClickListener(mSettingClickListener);
		updateSettingUi(mEmailNewComment);
		
		mEmailNewFollower = (TextView) findViewById(R.id.email_new_follower_button);
		mSettingMap.put(mEmailNewFollower, new SettingInfo("EMAIL_NEW_FOLLOW", R.string.settings_new_follower, R.drawable.ic_settings_follower_on, R.drawable.ic_settings_follower_off));
		mEmailNewFollower.setOnClickListener(mSettingClickListener);
		updateSettingUi(mEmailNewFollower);		
		
		mNotificationsNewMedia = (TextView) findViewById(R.id.notifications_new_media_button);
		mSettingMap.put(mNotificationsNewMedia, new SettingInfo("PUSH_NEW_MEDIA", R.string.settings_new_media, R.drawable.ic_settings_media_on, R.drawable.ic_settings_media_off));
		mNotificationsNewMedia.setOnClickListener(mSettingClickListener);
		updateSettingUi(mNotificationsNewMedia);		
		
		mNotificationsNewComment = (TextView) findViewById(R.id.notifications_new_comment_button);
		mSettingMap.put(mNotificationsNewComment, new SettingInfo("PUSH_NEW_COMMENT", R.string.settings_new_comment, R.drawable.ic_settings_comments_on, R.drawable.ic_settings_comments_off));
		mNotificationsNewComment.setOnClickListener(mSettingClickListener);
		updateSettingUi(mNotificationsNewComment);
		
		mNotificationsNewFollower = (TextView) findViewById(R.id.notifications_new_follower_button);
		mSettingMap.put(mNotificationsNewFollower, new SettingInfo("PUSH_NEW_FOLLOW", R.string.settings_new_follower, R.drawable.ic_settings_follower_on, R.drawable.ic_settings_follower_off));
		mNotificationsNewFollower.setOnClickListener(mSettingClickListener);
		updateSettingUi(mNotificationsNewFollower);
		
		mAboutButton = findViewById(R.id.about_button);
		mAboutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(Intents.getSettingsAboutIntent(SettingsActivity.this));
			}
		});
		
		mSendFeedbackButton = findViewById(R.id.send_feedback_button);
		mSendFeedbackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Falls back to Unknown when the package lookup fails, so the subject line can
				// still be built.
				String appVersion = "Unknown";
				try {
					PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					appVersion = pinfo.versionName;					
				} catch (NameNotFoundException e) {
					Logger.e(TAG, "Error getting version string", e);					
				}

				Intent feedbackIntent = new Intent(android.content.Intent.ACTION_SEND);
				feedbackIntent.setType("plain/text");
				String[] toList = {"support@photoapp.example"};
				feedbackIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toList);
				// The subject carries the signed-in username, the app version name and the OS
				// release, so every feedback mail identifies its sender and build.
				String subject = "Feedback from " + Users.getSelf().getUsername() + " (app v" + appVersion + " os " + Build.VERSION.RELEASE + ")";
				feedbackIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				feedbackIntent.setType("plain/text");
				startActivity(feedbackIntent);
			}
		});
		
		mSignoutButton = findViewById(R.id.signout_button);
		mSignoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingsActivity.this);
				alertBuilder.setTitle(R.string.sign_out);
				alertBuilder.setMessage(R.string.signout_confirmation);
				alertBuilder.setNegativeButton(R.string.cancel_signout, null);
				alertBuilder.setPositiveButton(R.string.confirm_signout, new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
				      startActivity(Intents.getSignoutIntent(SettingsActivity.this));
				      // finish removes this screen, so backing out of the sign-out flow does not
				      // return to settings.
				      finish();
				  }				
				});
				alertBuilder.show();
			}
		});
	}
	
	private void uploadSettings() {
		// Reads every stored preference, not only the six toggles. If the server accepts the
		// upload, this same map becomes the new snapshot.
		Map<String, ?> prefs = mPreferences.getAll();
		ArrayList<Setting> settings = new ArrayList<Setting>();
		for (Map.Entry<String, ?> setting : prefs.entrySet()) {
			Setting.Builder builder = Setting.newBuilder();
			// valueOf needs each stored key to be the exact name of a SettingType constant.
			builder.setType(SettingType.valueOf(setting.getKey()));
			
			Object val = setting.getValue();
			// Only int, boolean and string values get a value set. An entry of any other type is
			// sent with its type alone.
			if (val instanceof Integer) {
				builder.setValueInt((Integer) val);
			} else if (val instanceof Boolean) {
				builder.setValueBool((Boolean) val);
			} else if (val instanceof String) {
				builder.setValueStr((String) val);
			}
			
			settings.add(builder.build());
		}
		
		// Nothing is sent while no preference has been stored yet, for example before the first
		// toggle tap on a fresh install.
		if (settings.size() > 0) {
			Network.setSettings(new ResponseListener() {
				
				@Override
				public void onResponseReceived(Response response) {
					// The uploaded map becomes the rollback point for any later failed upload.
					mInitialPrefs = prefs;
				}
				
				@Override
				public void onError(String error) {
					// restore the values the server last took
					SharedPreferences.Editor editor = mPreferences.edit();
					// Only keys in the last snapshot are written back. A key created since that
					// snapshot stays and is uploaded again on the next pause.
					for (Map.Entry<String, ?> setting : mInitialPrefs.entrySet()) {
						// Handles the same three value types as the upload; a key of any other
						// type keeps its current stored value.
						Object val = setting.getValue();
						if (val instanceof Integer) {
							editor.putInt(setting.getKey(), (Integer) setting.getValue());
						} else if (val instanceof Boolean) {
							editor.putBoolean(setting.getKey(), (Boolean) setting.getValue());
						} else if (val instanceof String) {
							editor.putString(setting.getKey(), (String) setting.getValue());
						}					
					}
					editor.commit(); // synchronous
					
					// Tells the user that the stored values went back to the last ones the server
					// accepted.
					Toast.makeText(SettingsActivity.this, R.string.settings_save_error, Toast.LENGTH_LONG).show();
				}
				
				@Override
				public Intent getData() {
					return null;
				}
				
				@Override
				public Context getContext() {
					return SettingsActivity.this;
				}
			}, settings);
		}
	}
}
