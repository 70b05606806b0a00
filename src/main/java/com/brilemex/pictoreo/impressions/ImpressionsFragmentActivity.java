package com.brilemex.pictoreo.impressions;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

/**
 * Class for recording how long a fragment activity lasts in the app. If a fragment activity
 * needs to record impressions, it must extend this class.
 */
abstract public class ImpressionsFragmentActivity extends FragmentActivity {

	/**
	 * Holds the uptime of the last resume. It is the baseline for recordTimeImpression.
	 */
	private long mSessionStart;

	@Override
	protected void onResume() {
		super.onResume();
		mSessionStart = SystemClock.uptimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the app-wide total is recorded here. Subclasses report their own screen timings
		// through recordTimeImpression.
		recordTimeImpression(Impressions.TOTAL_TIME_IN_APP);
	}

	protected void recordTimeImpression(String name){
		// Measured from the most recent onResume. Calling this before any resume measures from 0.
		long duration = SystemClock.uptimeMillis() - mSessionStart;
		Impressions.recordTime(name, (int)duration);
	}
}
