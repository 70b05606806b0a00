/*
 * Debounces clicks per string token: a click is accepted when no earlier click is recorded for
 * that token, or when more than the delay in milliseconds has passed on the elapsed-realtime
 * clock.
 */
package com.brilemex.pictoreo;

import android.os.SystemClock;

import java.util.HashMap;

public class ClickManager {

  private Long mDefaultDelay = 1000L;
  private HashMap<String, Long> mLastClickMap;


  public ClickManager() {
    mLastClickMap = new HashMap<String, Long>();
  }

  public void setDefaultDelay(Long defaultDelay) {
    if (defaultDelay < 0) {
      mDefaultDelay = 0L;
    } else {
      mDefaultDelay = defaultDelay;
    }
  }

  public boolean shouldAcceptClick(String token) {
    return shouldAcceptClick(token, mDefaultDelay);
  }

  /**
   * Every call records the time, even a rejected one, so fast taps keep moving the window. With a
   * delay of 1000, taps at 0, 600 and 1500 ms give true, false, false. A null token is always
   * accepted.
   */
  public boolean shouldAcceptClick(String token, Long delay) {
    if (token != null) {
      Long lastClickTs = mLastClickMap.get(token);
      Long currentClickTs = SystemClock.elapsedRealtime();
      boolean result = lastClickTs == null
          || (currentClickTs - lastClickTs) > delay;
      mLastClickMap.put(token, currentClickTs);
      return result;
    } else {
      return true;
    }
  }

  public void reset() {
    mLastClickMap.clear();
  }

}
