/* Stand-in for Google Play services Smart Lock: CredentialRequest. */
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {
    CredentialRequest() {
    }

    public static final class Builder {
        /**
         * Drops the flag Play services keeps.
         */
        public Builder setPasswordLoginSupported(boolean supported) {
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest();
        }
    }
}
