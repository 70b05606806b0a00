// Stand-in for the Facebook Android SDK's DialogError: the login page could not be shown.
package com.facebook.android;

public class DialogError extends Exception {
    public DialogError(String message) {
        super(message);
    }
}
