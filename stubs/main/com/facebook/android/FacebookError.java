// Stand-in for the Facebook Android SDK's FacebookError: the login came back without a token.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
