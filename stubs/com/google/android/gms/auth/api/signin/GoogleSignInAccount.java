// Stand-in for Google sign-in's GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String displayName, String serverAuthCode) {
        this.id = id;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Null unless the sign-in options requested a server auth code. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
