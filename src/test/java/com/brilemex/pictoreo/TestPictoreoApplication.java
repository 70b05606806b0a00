package com.brilemex.pictoreo;

import com.brilemex.stubs.ServerStandIn;

/**
 * The host's part: points the app's settings at the server stand-in before the app starts.
 */
public class TestPictoreoApplication extends PictoreoApplication {
  @Override
  public void onCreate() {
    ServerStandIn.shared();
    super.onCreate();
  }
}
