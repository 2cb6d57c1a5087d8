/* Stand-in for Google Play services auth: UserRecoverableAuthException (the stand-ins never throw it: nothing here can recover). */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
