package com.brilemex.pictoreo.camera;

/**
 * An exception to throw if the camera hardware failed.
 */
public class CameraHardwareException extends Exception {

  /**
   * Wraps the underlying failure as the cause.
   */
  public CameraHardwareException(Throwable e) {
    super(e);
  }
}
