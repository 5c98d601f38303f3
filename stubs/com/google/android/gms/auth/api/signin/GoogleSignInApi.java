// Stand-in for Google sign-in's GoogleSignInApi: reads the account chooser's answer to the
// sign-in intent from GoogleSignInClient.getSignInIntent().
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public abstract class GoogleSignInApi {

    protected GoogleSignInApi() {
    }

    /**
     * The chooser answers RESULT_OK with the sign-in intent itself as data: that account is then
     * signed in (the last signed-in account until sign-out), with a new server auth code when the
     * options asked for one. A cancelled answer (no data, or data without the account) fails with
     * status CANCELED and no message.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT_ID);
        if (id == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED));
        }
        String name = data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT_NAME);
        String serverAuthCode = data.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID) == null
                ? null : "4/" + UUID.randomUUID().toString().replace("-", "");
        GoogleSignInAccount account = new GoogleSignInAccount(id, name, serverAuthCode);
        GoogleSignIn.setLastSignedInAccount(account);
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
