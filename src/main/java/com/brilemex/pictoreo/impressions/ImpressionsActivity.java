package com.brilemex.pictoreo.impressions;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Class for recording how long an activity lasts in the app. If an activity
 * needs to record impressions, it must extend this class. Activities which
 * extend this class must implement {@link ImpressionsActivity#getTotalImpressionName()} and both
 * back impression name methods.
 */
abstract public class ImpressionsActivity extends Activity {

	/**
	 * Holds the uptime when the activity last resumed. Every duration this class reports is
	 * measured from this point.
	 */
	private long mSessionStart;

	protected abstract String getTotalImpressionName();
	protected abstract String getBackClickImpressionName();
	protected abstract String getBackTimeImpressionName();

	@Override
	protected void onResume() {
		super.onResume();
		// uptimeMillis stops while the device sleeps, so deep-sleep time is left out of the
		// measured durations.
		mSessionStart = SystemClock.uptimeMillis();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Impressions.recordCounter(getBackClickImpressionName());
		// This is measured from the last onResume. The following onPause also records the total,
		// so a back press yields both timings.
		recordTimeImpression(getBackTimeImpressionName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both impressions share one start point, so each pause reports the same duration under
		// two names.
		recordTimeImpression(getTotalImpressionName());
		recordTimeImpression(Impressions.TOTAL_TIME_IN_APP);
	}

	protected void recordTimeImpression(String name){
		if(name == null || name.length() == 0){
			return;
		}
		// The duration is cast to int, which wraps only after about 24 days in one session.
		long duration = SystemClock.uptimeMillis() - mSessionStart;
		Impressions.recordTime(name, (int)duration);
	}
}
