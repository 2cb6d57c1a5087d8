/*
 * Stand-in for Google Play services auth: GoogleSignInOptions. The builder's two requests are
 * called by the names the code uses (they ask for the e-mail and the profile); the stand-in
 * sign-in keeps them and asks no server.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** DEFAULT_SIGN_IN, under the name the code uses. */
    public static final GoogleSignInOptions ʽ = new GoogleSignInOptions(false, false);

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

        /** requestEmail(). */
        public Builder ˎ() {
            requestEmail = true;
            return this;
        }

        /** requestProfile(). */
        public Builder ॱ() {
            requestProfile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, requestProfile);
        }
    }
}
