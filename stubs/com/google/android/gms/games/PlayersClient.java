// Stand-in for Play Games' PlayersClient: the current player is the signed-in Google account.
package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** The player's name is the account's; this server has no profile pictures. */
    public Task<Player> getCurrentPlayer() {
        String name = account.getDisplayName();
        return Tasks.forResult(new Player() {
            @Override
            public String getDisplayName() {
                return name;
            }

            @Override
            public Uri getHiResImageUri() {
                return null;
            }
        });
    }
}
