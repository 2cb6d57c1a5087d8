/* Stand-in for Google Play services auth: GoogleSignInAccount, the account a sign-in gives (none here: every sign-in is cancelled). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
