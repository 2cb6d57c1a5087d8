/* Stand-in for the Facebook SDK: FacebookException, the error a login or share callback is given. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
