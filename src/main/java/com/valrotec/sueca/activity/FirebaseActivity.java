/*
 * Provides a sign-in screen that also tries out the table (session) operations of the Firebase
 * helper. The base class reports the profile, and this screen shows it as welcome text, a
 * Login/Logout button and an avatar. Once signed in, it passes the profile and itself, as the
 * session listener, to Firebase.initialize. Button handlers forward to the helper's session calls
 * only when isSignedIn holds, which here also requires a loaded profile. The session callbacks
 * answer with short toasts, and a successful join fills the access code field.
 */
package com.valrotec.sueca.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.fenviza.sueca.R;
import com.valrotec.sueca.helper.Firebase;
import com.valrotec.sueca.model.DBMessage;
import com.valrotec.sueca.model.DBProfile;
import com.valrotec.sueca.model.DBSession;

public class FirebaseActivity extends BaseGameActivity implements Firebase.SessionStatusListener {

    /**
     * Same value as the base class's RC_SIGN_IN; this private copy hides the inherited one within
     * this class.
     */
    private final static int RC_SIGN_IN = 5004;
    private TextView editCode;

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase);
        // The base class reported the state before the layout existed
        onAuthenticationChanged(getProfile());

        // Looked up after setContentView; joinTable reads the code from it and onJoinSuccess
        // writes the joined session's code into it.
        this.editCode = (TextView) findViewById(R.id.accessCode);
    }

    /**
     * Does nothing when the status view is absent, as before the layout is set.
     */
    public void setInfo(String msg) {
        final TextView txtStatus = (TextView) findViewById(R.id.userStatus);
        if (txtStatus!=null) {
            txtStatus.setText(msg);
        }
    }

    /**
     * Signs the Google client out first, then starts the sign-in intent from the completion
     * callback.
     */
    public void startSignInIntent() {
        final GoogleSignInClient signInClient = GoogleSignIn.getClient(this, getSignInOptions());

        signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Intent intent = signInClient.getSignInIntent();
                startActivityForResult(intent, RC_SIGN_IN);
            }
        });
    }

    @CallSuper
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

            // A missing result is already reported by the base class
            if (result == null) {
                return;
            }

            if (result.isSuccess()) {
                authenticateWithPlayGames(result.getSignInAccount());
            } else {
                String message = result.getStatus().getStatusMessage();

                if (message == null || message.isEmpty()) {
                    message = getString(R.string.gamehelper_sign_in_failed);
                }

                // Failures show the status message, or the generic text, in a dialog with a
                // neutral OK button.
                new AlertDialog.Builder(this).setMessage(message)
                        .setNeutralButton(android.R.string.ok, null).show();
            }
        }
    }

    @Override
    public boolean isSignedIn() {
        // Also requires the cached profile, so table actions stay disabled until loadProfile has
        // reported.
        return super.isSignedIn() && getProfile()!=null;
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Firebase.destroy();
    }


    @Override
    public void onAuthenticationChanged(DBProfile prof) {

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final Button button = (Button) findViewById(R.id.signInButton);

        if (user!=null && isSignedIn()) {
            setInfo("Welcome back, " + prof.getName());
            // Hands the profile and this activity, as the session status listener, to the helper.
            Firebase.initialize(prof, this);
        } else {
            setInfo("Hello anonymous");
        }

        if (button != null) {
            if (user!=null && isSignedIn()) {
                button.setText("Logout");
            } else {
                button.setText("Login");
            }

            // The listener is replaced on each call, and a tap checks isSignedIn when it happens,
            // not when the listener was set.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSignedIn()) {
                        signOut();
                        // Reports null right away, because signOut's own report only arrives after
                        // the Google sign-out finishes.
                        onAuthenticationChanged(null);
                    } else {
                        startSignInIntent();
                    }
                }
            });
        }

        View profilePicContainer = findViewById(R.id.profilePicContainer);

        final ImageView imgProfilePic = (ImageView) findViewById(R.id.profilePicture);

        // The views are missing when called before the layout is set
        if (profilePicContainer == null || imgProfilePic == null) {
            return;
        }

        // An avatar is loaded only when it is non-empty; otherwise the container is hidden and
        // setImageResource(0) clears any earlier picture.
        if (prof!=null && prof.getAvatar()!=null && !prof.getAvatar().isEmpty()) {
            profilePicContainer.setVisibility(View.VISIBLE);
            ImageManager.create(this).loadImage(imgProfilePic, Uri.parse(prof.getAvatar()));
        } else {
            profilePicContainer.setVisibility(View.GONE);
            imgProfilePic.setImageResource(0);
        }
    }

    public void findTable(View view) {
        if (isSignedIn()) {
            Firebase.findSession();
        }
    }

    public void joinTable(View view) {
        if (isSignedIn()) {
            Firebase.joinSession(editCode.getText().toString());
        }
    }

    public void createTable(View view) {
        if (isSignedIn()) {
            Firebase.createSession(true);
        }
    }

    /**
     * Leaving needs an active session as well as a signed-in user.
     */
    public void leaveTable(View view) {
        if (isSignedIn() && Firebase.getSession()!=null) {
            Firebase.exitSession();
        }
    }

    /**
     * Sends the same fixed text to every participant the helper returns for the current session.
     */
    public void sendMessage(View view) {
        if (isSignedIn() && Firebase.getSession()!=null) {
            for (DBProfile p : Firebase.getParticipants()) {
                Firebase.sendMessage(Firebase.getSession().getSessionId(), p.getUid(), "take this message");
            }
        }
    }

    @Override
    public void onJoinSuccess(DBSession session) {
        Toast.makeText(this,"session joined : "+session.getDisplayName(),Toast.LENGTH_SHORT).show();
        editCode.setText(session.getAccessCode());
    }

    /**
     * Besides onJoinSuccess, the listener callbacks only show short toasts.
     */
    @Override
    public void onJoinFailure(int errorCode) {
        Toast.makeText(this,"onJoinFailure errorcode="+errorCode,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onParticipantJoined(DBProfile p) {
        Toast.makeText(this,"onParticipantJoined "+ p.getName(),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onParticipantLeft(DBProfile p) {
        Toast.makeText(this,"onParticipantLeft "+ p.getName(),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSessionReady() {
        Toast.makeText(this,"onSessionReady",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSessionClosed() {
        Toast.makeText(this,"onSessionClosed",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNewMessage(DBMessage msg) {
        Toast.makeText(this,"onNewMessage = "+ msg.getContent(),Toast.LENGTH_SHORT).show();
    }
}
