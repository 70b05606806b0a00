/*
 * Times each span from onResume to onPause and records it as a timer under the name passed to
 * setViewImpressionName. Subclasses can call recordTimeImpression to log extra timers measured
 * from the same resume.
 */
package com.brilemex.pictoreo.impressions;

import android.app.Fragment;
import android.os.SystemClock;

public class ImpressionsFragment extends Fragment{

	private long mSessionStart;

	private String mViewImpressionName = null;

	protected void setViewImpressionName(String mViewImpressionName) {
		this.mViewImpressionName = mViewImpressionName;
	}

	@Override
	public void onResume() {
		super.onResume();
		mSessionStart = SystemClock.uptimeMillis();
	}

	@Override
	public void onPause() {
		super.onPause();
		long duration = SystemClock.uptimeMillis() - mSessionStart;
		// Until setViewImpressionName is called the name is null, and recordTime ignores the span.
		Impressions.recordTime(mViewImpressionName, (int)duration);
	}

	protected void recordTimeImpression(String name){
		long duration = SystemClock.uptimeMillis() - mSessionStart;
		Impressions.recordTime(name, (int)duration);
	}

}
