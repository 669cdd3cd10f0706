// Stand-in for the Facebook SDK's com.facebook.FacebookRequestError (the error of a GraphResponse).
package com.facebook;

public class FacebookRequestError {
    private final FacebookException exception;

    public FacebookRequestError(String message) {
        exception = new FacebookException(message);
    }

    public FacebookException getException() {
        return exception;
    }
}
