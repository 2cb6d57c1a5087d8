/*
 * Stand-in for Google Play services Smart Lock: CredentialsApi. No credential store is here: a
 * request finds nothing saved (SIGN_IN_REQUIRED), unless a test has saved one, and a save keeps
 * the credential for this process only.
 */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class CredentialsApi {
    public static final Api<?> CREDENTIALS_API = new Api<Object>("Auth.CREDENTIALS_API");
    public static final CredentialsApi INSTANCE = new CredentialsApi();

    private volatile Credential saved;

    private CredentialsApi() {
    }

    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        final Credential credential = saved;
        final Status status = credential != null
                ? new Status(CommonStatusCodes.SUCCESS)
                : new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No saved credential");
        return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
            @Override
            public Credential getCredential() {
                return credential;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        saved = credential;
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }
}
