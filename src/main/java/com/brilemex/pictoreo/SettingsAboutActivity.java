/*
 * Shows the settings "about" screen: a back button, the installed version name and three buttons
 * that open the terms of service, privacy policy and FAQ pages in a browser. onCreate sets the
 * layout first, because every later step looks its views up by id, and then passes each link
 * button to setLink.
 */
package com.brilemex.pictoreo;

import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.brilemex.pictoreo.impressions.ImpressionsActivity;

public class SettingsAboutActivity extends ImpressionsActivity {
	private static final String TAG = "SettingsAboutActivity";

	private static final String TERMS_OF_SERVICE_URL = "http://legal.example/terms";
	private static final String PRIVACY_POLICY_URL = "http://legal.example/privacy";
	private static final String FAQ_URL = "http://legal.example/faq";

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_about_activity);

		findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// If the package info can't be read, the error is only logged and the version line is
		// still set, formatted with this starting value as the name.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Logger.e(TAG, "Error getting version string", e);
		}
		((TextView) findViewById(R.id.version)).setText(getString(R.string.version, versionName));

		setLink(R.id.tos_button, TERMS_OF_SERVICE_URL);
		setLink(R.id.privacy_policy_button, PRIVACY_POLICY_URL);
		setLink(R.id.faq_button, FAQ_URL);
	}

	/**
	 * Opens url in the browser when the view is clicked.
	 */
	private void setLink(int viewId, final String url) {
		// The url is captured by the listener, so each button keeps the page it was given when
		// onCreate ran.
		findViewById(viewId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW on the parsed url lets the system choose which installed app opens
				// the page.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}
}
