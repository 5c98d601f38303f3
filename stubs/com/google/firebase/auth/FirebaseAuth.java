// Stand-in for Firebase Authentication: one signed-in user per process, held in memory. A Play
// Games credential signs in the user of the Google account that produced its server auth code.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * The server auth code must be the one issued to the Google account signed in on this device
     * (the Google sign-in stand-in keeps it for the process, so no context is needed to read it).
     * The user's uid is derived from that account's id, so the same account always gets the same uid.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (credential == null || credential.serverAuthCode == null || account == null
                || !credential.serverAuthCode.equals(account.getServerAuthCode())) {
            return Tasks.forException(new FirebaseException("The supplied auth credential is malformed or has expired."));
        }
        String uid = UUID.nameUUIDFromBytes(("firebase:" + account.getId()).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 28);
        currentUser = new FirebaseUser(uid, account.getDisplayName());
        return Tasks.forResult(new AuthResult());
    }
}
