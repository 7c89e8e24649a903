// A stand-in for Google Sign-In's entry point, here so the app compiles and runs under
// Robolectric; see GoogleSignInApi for where the signed-in account comes from.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
