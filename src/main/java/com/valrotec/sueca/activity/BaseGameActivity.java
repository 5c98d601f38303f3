/*
 * Links Google Play Games sign-in to Firebase Authentication and a profile record in the Firebase
 * Realtime Database, and reports each outcome to subclasses through onAuthenticationChanged.
 * beginUserInitiatedSignIn launches the Google sign-in intent, and onActivityResult hands a
 * successful account to authenticateWithPlayGames. That method turns the account's server auth
 * code into a Firebase credential; on success setUserProfile writes the player's profile under
 * "profiles/<uid>" and loadProfile reads it back into the static mProfile. Any failure along this
 * chain goes through signOut, which clears both sign-ins, the helper state and the cached profile,
 * then reports null.
 */
package com.valrotec.sueca.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.fenviza.sueca.R;
import com.valrotec.sueca.helper.Firebase;
import com.valrotec.sueca.model.DBProfile;

public abstract class BaseGameActivity extends AppCompatActivity {

    /**
     * Static so the loaded profile is shared by every activity. It is cleared only once a sign-out
     * completes, and replaced when another user's profile loads.
     */
    private static DBProfile mProfile = null;

    /**
     * Returns the profile shared by all activities; it is null before loadProfile succeeds and
     * after a sign-out completes.
     */
    public static DBProfile getProfile() {
        return mProfile;
    }

    /**
     * The request codes that will be passed to onActivityResult
     */
    public static final int RC_ACHIEVMENTS = 5000;
    public static final int RC_LEADERBOARDS = 5001;
    public static final int RC_QUESTS = 5003;

    /**
     * onActivityResult matches this code to pick out the sign-in intent's result; FirebaseActivity
     * declares the same value 5004 privately.
     */
    public static final int RC_SIGN_IN = 5004;

    private static final String TAG = "BaseGameActivity";

    /**
     * The GoogleSignInOptions used to build the sign-in client.
     */
    private static GoogleSignInOptions signInOptions;

    /**
     * Null until some subclass's onCreate has run; in that case beginUserInitiatedSignIn does
     * nothing.
     */
    public GoogleSignInOptions getSignInOptions() {
        return signInOptions;
    }

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Firebase.initializeAnalytics(getApplicationContext());
        // Built on every onCreate before any sign-in client is created from it, because signOut
        // and the sign-in methods read the static field.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        // Signed in means a last Google account and a current Firebase user both exist; then the
        // profile is restored, otherwise null is reported at once, before the subclass has set its
        // layout.
        if (account!=null && isSignedIn(account)) {
            setUserProfile(account);
        } else {
            onAuthenticationChanged(null);
        }

    }

    /**
     * Each client getter reads the last account again on every call and returns null unless
     * isSignedIn holds, so callers must check for null.
     */
    protected LeaderboardsClient getLeaderboardClient() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if (account!=null && isSignedIn(account)) {
            return Games.getLeaderboardsClient(this, account);
        }

        return null;
    }

    protected AchievementsClient getAchievementsClient() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if (account!=null && isSignedIn(account)) {
            return Games.getAchievementsClient(this, account);
        }

        return null;
    }

    protected EventsClient getEventsClient() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if (account!=null && isSignedIn(account)) {
            return Games.getEventsClient(this, account);
        }

        return null;
    }

    protected PlayersClient getPlayersClient() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if (account!=null && isSignedIn(account)) {
            return Games.getPlayersClient(this, account);
        }

        return null;
    }


    /**
     * The Google account is signed out before the intent is fetched, so the chooser does not reuse
     * the previous account; an error while fetching or starting the intent shows the generic
     * failure alert.
     */
    public void beginUserInitiatedSignIn() {
        if (getSignInOptions() != null) {
            final GoogleSignInClient signInClient = GoogleSignIn.getClient(this, getSignInOptions());

            signInClient.signOut().addOnCompleteListener(task -> {

                try {
                    final Intent intent = signInClient.getSignInIntent();
                    startActivityForResult(intent, RC_SIGN_IN);
                } catch (Exception ex) {
                    showAlert(getString(R.string.gamehelper_sign_in_failed));
                }

            });
        }
    }


    @CallSuper
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Results that arrive while the activity is finishing are dropped, since alerts and
        // callbacks would target a closing screen.
        if (isFinishing())
            return;

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

            if (result!=null) {
                if (result.isSuccess()) {
                    authenticateWithPlayGames(result.getSignInAccount());
                } else {
                    // An empty or missing status message falls back to the localized generic
                    // failure text.
                    String message = result.getStatus().getStatusMessage();

                    if (message == null || message.isEmpty()) {
                        message = getString(R.string.gamehelper_sign_in_failed);
                    }

                    showAlert(message);
                    onAuthenticationChanged(null);
                }
            } else {
                // A null result is treated as a failure: alert plus a null report.
                showAlert(getString(R.string.gamehelper_sign_in_failed));
                onAuthenticationChanged(null);
            }
        }
    }

    /**
     * Needs both a non-null Google account and a current Firebase user; Firebase sign-out alone
     * makes this false.
     */
    public boolean isSignedIn(GoogleSignInAccount account) {
        return account != null && FirebaseAuth.getInstance().getCurrentUser()!=null;
    }

    public boolean isSignedIn() {
        return isSignedIn(GoogleSignIn.getLastSignedInAccount(this));
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper's session state every time any subclass activity is destroyed.
        Firebase.destroy();
    }

    public void showAlert(String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
    }

    public void showAlert(String title, String message, DialogInterface.OnClickListener listener) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .create().show();
        }
    }

    /**
     * Returns true only for SUCCESS; user-resolvable errors also show the platform's resolution
     * dialog with request code 2404, and any exception yields false.
     */
    public boolean isGooglePlayServicesAvailable() {
        try {

            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(this, result, 2404).show();
                }
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    protected void log(String TAG, String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Without a server auth code no Play Games credential can be built, so the user is signed out.
     * Firebase is signed out first so the new credential replaces any earlier Firebase user. The
     * completion listener is tied to this activity, so it is dropped once the activity stops.
     */
    public void authenticateWithPlayGames(GoogleSignInAccount account) {

        if (account!=null && account.getServerAuthCode()!=null) {

            Log.d("Authentication", "authenticateWithPlayGames:" + account.getId());

            AuthCredential playGamesAuthCredential = PlayGamesAuthProvider.getCredential(account.getServerAuthCode());

            FirebaseAuth auth = FirebaseAuth.getInstance();

            auth.signOut();

            auth.signInWithCredential(playGamesAuthCredential)
                    .addOnCompleteListener(this, task -> {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("Authentication", "signInWithCredential:success");

                            setUserProfile(account);
                        } else {
                            // If sign in fails, log the error and sign out.
                            Log.w("Authentication", "signInWithCredential:failure", task.getException());

                            signOut();
                        }

                    });
        } else {
            signOut();
        }
    }


    /**
     * Firebase sign-out takes effect at once, while the Google sign-out completes asynchronously.
     */
    public void signOut() {
        final GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);
        FirebaseAuth.getInstance().signOut();

        // Helper state and the cached profile are reset only after the Google sign-out finishes,
        // and the screen is then told that no one is signed in.
        signInClient.signOut().addOnCompleteListener(this, task -> {
            Firebase.destroy();
            mProfile = null;
            onAuthenticationChanged(null);
        });
    }


    /**
     * Does nothing when there is no Firebase user. Otherwise it fetches the current Play Games
     * player and then writes the profile.
     */
    public void setUserProfile(final GoogleSignInAccount account) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {

            Games.getPlayersClient(this, account).getCurrentPlayer().addOnCompleteListener(task -> {

                if (task.isSuccessful()) {

                    Player player = task.getResult();

                    if (player != null) {
                        // A player without a hi-res image stores an empty avatar, which
                        // FirebaseActivity treats as no picture.
                        String avatar = player.getHiResImageUri()!=null?player.getHiResImageUri().toString():"";

                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        DBProfile userProfile = new DBProfile(user.getUid(), player.getDisplayName(), avatar);
                        // setValue replaces the whole profile node, so the createdAt field is
                        // written afterwards in a second write with the server's timestamp.
                        database.getReference("profiles").child(user.getUid()).setValue(userProfile);
                        database.getReference("profiles").child(user.getUid()).child("createdAt").setValue(ServerValue.TIMESTAMP);

                        // Runs as soon as the writes are issued, not when they complete. If the
                        // player is null, no callback is made.
                        loadProfile();
                    }
                } else {
                    // signOut clears the Firebase user synchronously, so the following loadProfile
                    // finds no user and calls signOut again.
                    signOut();
                    loadProfile();
                }
            });
        }
    }


    /**
     * Reports the cached profile when it belongs to the current Firebase user; otherwise reads
     * "profiles/<uid>" once. A missing record, a cancelled read or no Firebase user all end in
     * signOut.
     */
    public void loadProfile() {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user!=null) {
            // A cached profile of this user is reported without another database read.
            if (mProfile != null && mProfile.getUid().equals(user.getUid())) {
                onAuthenticationChanged(mProfile);
            } else {
                // Read from the database
                FirebaseDatabase.getInstance().getReference("profiles").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getValue yields null when no record exists at the path; the static cache
                        // is overwritten either way.
                        mProfile = dataSnapshot.getValue(DBProfile.class);

                        if (mProfile != null) {
                            onAuthenticationChanged(mProfile);
                        } else {
                            signOut();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // Failed to read value
                        Log.d("loadProfile", error.getDetails());
                        signOut();
                    }
                });
            }
        } else {
            signOut();
        }
    }

    /**
     * Receives the loaded profile once sign-in finishes and null otherwise; it can run from
     * onCreate before the subclass has set its layout.
     */
    public abstract void onAuthenticationChanged(DBProfile prof);
}
