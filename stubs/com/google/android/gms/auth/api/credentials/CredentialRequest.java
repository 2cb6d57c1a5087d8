/* Stand-in for Google Play services Smart Lock: CredentialRequest. */
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {
    private final boolean passwordLoginSupported;

    CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public boolean isPasswordLoginSupported() {
        return passwordLoginSupported;
    }

    public static final class Builder {
        private boolean passwordLoginSupported;

        /** setPasswordLoginSupported(boolean), under the name the code calls. */
        public Builder ˊ(boolean supported) {
            passwordLoginSupported = supported;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}
