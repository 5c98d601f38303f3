// Stand-in for Firebase Authentication's PlayGamesAuthProvider.
package com.google.firebase.auth;

/**
 * Wraps the code; signInWithCredential here checks it.
 */
public class PlayGamesAuthProvider {
    private PlayGamesAuthProvider() {
    }

    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential(serverAuthCode);
    }
}
