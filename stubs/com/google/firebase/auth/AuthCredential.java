// Stand-in for Firebase Authentication's AuthCredential: here always a Play Games credential.
package com.google.firebase.auth;

public class AuthCredential {
    final String serverAuthCode;

    AuthCredential(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }
}
