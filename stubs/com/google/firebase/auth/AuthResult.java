// Stand-in for Firebase Authentication's AuthResult: the result of a successful sign-in (the app
// reads the user from FirebaseAuth.getCurrentUser, not from here).
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
