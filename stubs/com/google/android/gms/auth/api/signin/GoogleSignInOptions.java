/*
 * Stand-in for Google Play services auth: GoogleSignInOptions. The builder's two requests
 * (requestEmail and requestProfile) ask for the e-mail and the profile; the stand-in
 * sign-in keeps them and asks no server.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false);

    private final boolean requestEmail;
    private final boolean requestProfile;

    private GoogleSignInOptions(boolean requestEmail, boolean requestProfile) {
        this.requestEmail = requestEmail;
        this.requestProfile = requestProfile;
    }

    public static final class Builder {
        private boolean requestEmail;
        private boolean requestProfile;

        public Builder(GoogleSignInOptions options) {
            this.requestEmail = options.requestEmail;
            this.requestProfile = options.requestProfile;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestProfile() {
            requestProfile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, requestProfile);
        }
    }
}
