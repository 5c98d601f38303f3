// Stand-in for Google sign-in's GoogleSignInClient. The sign-in intent carries the account that
// the device's account chooser would pick. A run picks it with the Java system property
// sueca.account (for example -Dsueca.account="Ana Silva"); the default is "Player One". The id is
// derived from the name, so the same name is the same account in every run.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignInClient {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.ACCOUNT_ID";
    static final String EXTRA_ACCOUNT_NAME = "com.google.android.gms.auth.ACCOUNT_NAME";
    static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.SERVER_CLIENT_ID";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        String name = System.getProperty("sueca.account", "Player One");
        String id = UUID.nameUUIDFromBytes(("google:" + name).getBytes(StandardCharsets.UTF_8)).toString();
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_ACCOUNT_ID, id);
        intent.putExtra(EXTRA_ACCOUNT_NAME, name);
        if (options != null && options.serverClientId != null) {
            intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
        }
        return intent;
    }

    /** Forgets the last signed-in account. */
    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
        return Tasks.forResult(null);
    }
}
