/*
 * A checked exception with no message or cause of its own.
 */
package com.brilemex.pictoreo.camera;

public class CameraDisabledException extends Exception {

}
