// Stand-in for Google sign-in's Auth entry point (a service of the device's Play services).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
    };

    private Auth() {
    }
}
