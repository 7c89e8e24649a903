// A stand-in for Google Sign-In, here so the app compiles and runs under Robolectric; it only
// makes the client.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
