// A stand-in for a Google Sign-In result, here so the app compiles and runs under Robolectric;
// made by GoogleSignInApi from the result Intent.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public Status getStatus() {
        return account != null ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }
}
