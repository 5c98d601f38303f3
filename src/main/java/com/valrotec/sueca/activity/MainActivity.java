/*
 * Runs the main menu. init builds the views, checks ad consent and routes buttons to the quick
 * game, online game, instructions, settings, achievements and leaderboards. Sign-in comes from the
 * base game activity, and afterLogin records which action started it so that
 * onAuthenticationChanged can replay that action once the result arrives. After sign-in or a
 * connectivity change, refreshProfile chains three leaderboard score loads and ends in
 * setLoggedIn. setLoading, setLoggedIn and setLoggedOff share the greeting text and the two bars
 * as one small state display.
 */
package com.valrotec.sueca.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenviza.sueca.R;
import com.valrotec.sueca.helper.ConsentHelper;
import com.valrotec.sueca.helper.Firebase;
import com.valrotec.sueca.helper.Theme;
import com.valrotec.sueca.model.DBProfile;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseGameActivity {
    TextView greeting;
    LinearLayout signInBar;
    LinearLayout signOutBar;
    Button btnOnline;
    /**
     * Pending action after a sign-in started from the menu: 0 none, 1 achievements, 2
     * leaderboards, 3 online game. onAuthenticationChanged resets it to 0 after replaying the
     * action.
     */
    int afterLogin = 0;
    /**
     * Registered in init; the only unregisterReceiver call is in onDestroy.
     */
    NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();

    /**
     * onCreate Method: sets up the main menu before the base activity is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init runs before super.onCreate, so the content view, fields and listeners already exist
        // when the base class's onCreate executes.
        init();
        super.onCreate(savedInstanceState);
    }

    /**
     * gets called from onCreate Method
     */
    public void init() {
        // Without Play Services the activity finishes and System.exit ends the process, so nothing
        // below runs.
        if(!isGooglePlayServicesAvailable()) {
            //Oops.. Exit
            finish();
            System.exit(0);
            return;
        }

        // These device ids get test ads. The configuration is set on MobileAds before
        // MobileAds.initialize is called in the consent callbacks below.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("B0382D233D674DF599FBE3AB1E8395F0");
        testDeviceIds.add("74FDF6EF692C12186090F59E5219227A");
        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build();
        MobileAds.setRequestConfiguration(configuration);

        setContentView(R.layout.activity_main);
        // From here on, connectivity broadcasts reach NetworkStateReceiver until onDestroy
        // unregisters it.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        greeting = findViewById(R.id.hello);
        signInBar = findViewById(R.id.sign_in_bar);
        signOutBar = findViewById(R.id.sign_out_bar);
        btnOnline = findViewById(R.id.btnOnline);
        Button btnInstructions = findViewById(R.id.btnInstructions);
        Button btnOptions = findViewById(R.id.btnOptions);
        Button btnQuick = findViewById(R.id.btnQuick);
        Button btnQuit = findViewById(R.id.btnQuit);
        // The greeting shows loading text and both bars stay hidden until setLoggedIn or
        // setLoggedOff runs.
        setLoading(getString(R.string.Loading));

        Theme.setDefaultTheme(this);
        reloadTheme();

        //Setting text
        TextView versionText = findViewById(R.id.textView1);
        // The text shows "v" followed by the package version name; if the package info lookup
        // throws, the credits string is shown instead.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText("v" + versionName);
        } catch (Exception ex) {
            versionText.setText(R.string.credits);
            ex.printStackTrace();
        }

        btnOnline.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // There are three outcomes. Online and signed in opens GameOnline. Online but
                    // signed out starts one sign-in and sets afterLogin to 3, so this click is
                    // replayed afterwards. Offline shows the not-available alert.
                    if (isOnline()) {
                        if (isSignedIn() == true) {
                            Intent intent = new Intent(MainActivity.this, GameOnline.class);
                            startCompatActivity(intent);
                        } else {
                            // afterLogin is nonzero while a menu-started sign-in is pending or
                            // being replayed, so a second tap or a failed replay ends in the alert
                            // instead of a new sign-in.
                            if (afterLogin == 0) {
                                beginUserInitiatedSignIn();
                                afterLogin = 3;
                            }
                            else showAlert(getString(R.string.online_not_available));
                        }
                    } else {
                        showAlert(getString(R.string.online_not_available));
                    }
                } catch (Exception ex) {
                    // Any exception, including one from starting sign-in, falls back to the same
                    // alert.
                    showAlert(getString(R.string.online_not_available));
                }
            }
        });

        btnQuick.setOnClickListener(new OnClickListener() {
            /**
             * Quick Game logic starts
             */
            @Override
            public void onClick(View v) {
                // Asks for the difficulty before starting the game
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(R.drawable.ic_launcher);//sets Icon
                builder.setTitle(R.string.Dificulty); //sets Difficulty title
                // set and add easy and hard difficulty
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this,
                        android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add(getResources().getString(R.string.EasyMode));
                arrayAdapter.add(getResources().getString(R.string.HardMode));
                builder.setNegativeButton(R.string.Exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); // simple dismiss dialog
                    }
                });
                // Tapping a row starts the game at once, using the row index as the level; there
                // is no confirm step.
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StartGame(which);  //which = level
                        dialog.dismiss();  //dismiss Dialog
                    }
                });
                builder.show();
            }
        });

        btnQuit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnInstructions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Instructions.class);
                startCompatActivity(intent);
            }
        });
        btnOptions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startCompatActivity(intent);
            }
        });

        findViewById(R.id.sign_in_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignInButtonClicked();
            }
        });

        findViewById(R.id.sign_out_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignOutButtonClicked();
            }
        });

        findViewById(R.id.btnAchievements).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowAchievementsRequested();
            }
        });

        findViewById(R.id.btnHighScore).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowLeaderboardsRequested();
            }
        });

        findViewById(R.id.btnTerms).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored consent is reset and then checked again. The outcome is handled as at
                // startup: consent given initializes ads, consent denied signs out and closes the
                // menu.
                ConsentHelper.resetConsent(MainActivity.this);
                ConsentHelper.checkConsent(MainActivity.this, new ConsentHelper.OnConsentListener() {
                    @Override
                    public void onConsentGiven() {
                        // Initialize the Google Mobile Ads SDK.
                        MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });
                    }

                    @Override
                    public void onConsentDenied() {
                        signOut();
                        finish();
                    }
                });
            }
        });

        // Startup consent check: ads are initialized only from the consent-given branch.
        ConsentHelper.checkConsent(this, new ConsentHelper.OnConsentListener() {
            @Override
            public void onConsentGiven() {
                // Initialize the Google Mobile Ads SDK.
                MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
            }

            @Override
            public void onConsentDenied() {
                signOut();
                finish();
            }
        });
    }

    public void reloadTheme(){
        findViewById(R.id.menumain).setBackgroundResource(Theme.getBackground(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a background change made while another activity was in front
        // shows on return.
        reloadTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkStateReceiver);
    }

    /**
     * Sets new Intent when starting game
     *
     * @param difficultyLevel
     */
    public void StartGame(int difficultyLevel) {
        // The level goes under the extra key "dificulty", spelled as shown, so a reader must use
        // that same key. The sign-in state is passed as well.
        Intent intent = new Intent(MainActivity.this, Game.class);
        intent.putExtra("dificulty", difficultyLevel);
        intent.putExtra("signedIn", isSignedIn());
        startCompatActivity(intent);
    }

    // SignIn...

    @Override
    public void onAuthenticationChanged(DBProfile p) {
        // A non-null profile counts as a successful sign-in and null counts as a failure; both
        // paths replay the pending action.
        if (p != null) {
            Firebase.logEvent("login_success", p.toString());

            // setLoggedIn shows the profile at once. refreshProfile then swaps in loading text
            // until the score chain ends in another setLoggedIn.
            setLoggedIn();
            refreshProfile();

            // Replays the action that started the sign-in. For example, tapping Online while
            // signed out sets afterLogin to 3; here performClick runs the Online handler again,
            // which opens GameOnline when isSignedIn now returns true.
            if (afterLogin == 1) onShowAchievementsRequested();
            if (afterLogin == 2) onShowLeaderboardsRequested();
            if (afterLogin == 3) btnOnline.performClick();

            // The reset comes after the replay, so the replayed handler still sees a nonzero
            // afterLogin and cannot start a second sign-in.
            afterLogin = 0;
        } else {
            Firebase.logEvent("login_failed", "");

            setLoggedOff();

            // On failure the replay still runs. Because afterLogin is still nonzero, the handler
            // shows its not-available alert instead of signing in again.
            if (afterLogin == 1) onShowAchievementsRequested();
            if (afterLogin == 2) onShowLeaderboardsRequested();
            if (afterLogin == 3 && btnOnline != null) btnOnline.performClick();

            afterLogin = 0;
        }
    }

    public void onSignInButtonClicked() {
        // A manual sign-in clears any pending replay, so no menu action fires afterwards.
        afterLogin = 0;
        setLoginInitiating();
        beginUserInitiatedSignIn();
    }

    public void onSignOutButtonClicked() {
        signOut();
        // The menu switches to the signed-out bar right away, without waiting for a callback.
        setLoggedOff();
    }

    public void onShowAchievementsRequested() {
        // Uses the same three-way pattern as the Online button, with afterLogin 1 as the replay
        // marker.
        if (isOnline()) {
            if (isSignedIn()) {
                getAchievementsClient().getAchievementsIntent()
                        .addOnCompleteListener(new OnCompleteListener<Intent>() {
                            @Override
                            public void onComplete(Task<Intent> task) {
                                // If the intent request fails, nothing happens and no alert is
                                // shown.
                                if (task.isSuccessful()) {
                                    // This request code is not checked on return. Any result
                                    // refreshes the profile in onActivityResult.
                                    startCompatActivityForResult(task.getResult(), RC_ACHIEVMENTS);
                                }
                            }
                        });
            } else {
                if (afterLogin == 0){
                    beginUserInitiatedSignIn();
                    afterLogin = 1;
                }
                else showAlert(getString(R.string.achievements_not_available));
            }
        } else {
            showAlert(getString(R.string.achievements_not_available));
        }
    }

    public void onShowLeaderboardsRequested() {
        if (isOnline()) {
            if (isSignedIn()) {
                getLeaderboardClient().getAllLeaderboardsIntent()
                        .addOnCompleteListener(new OnCompleteListener<Intent>() {
                            @Override
                            public void onComplete(Task<Intent> task) {
                                if (task.isSuccessful()) {
                                    // Likewise not checked on return.
                                    startCompatActivityForResult(task.getResult(), RC_LEADERBOARDS);
                                }
                            }
                        });
            } else {
                if (afterLogin == 0){
                    beginUserInitiatedSignIn();
                    // afterLogin 2 marks the leaderboards for replay after sign-in.
                    afterLogin = 2;
                }
                else showAlert(getString(R.string.leaderboards_not_available));
            }
        } else {
            showAlert(getString(R.string.leaderboards_not_available));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Errors during the refresh are only printed, so a returning activity does not crash
            // the menu.
            if (isSignedIn()) refreshProfile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void refreshProfile() {
        // This text is replaced at once by the score loading text set in loadLeaderboardScores.
        setLoading(getString(R.string.LoadingProfile));

        loadLeaderboardScores();
    }

    public void loadLeaderboardScores() {
        setLoading(getString(R.string.LoadingScore));

        final TextView scoreEasy = findViewById(R.id.scoreEasy);
        final TextView scoreHard = findViewById(R.id.scoreHard);
        final TextView scoreOnline = findViewById(R.id.scoreOnline);

        // The three loads run one after another, each started from the previous callback. Scores
        // are formatted with grouping, so 12345 shows as "12,345" in an English locale. The
        // success flag is not read, so a failed load shows "0".
        getLeaderboardScore(getString(R.string.leaderboard_easy_mode), new OnLoadLeaderboardListener() {
            @Override
            public void onLoadLeaderboardComplete(boolean success, long rawScore) {
            scoreEasy.setText(String.format("%,d", rawScore));
            getLeaderboardScore(getString(R.string.leaderboard_hard_mode), new OnLoadLeaderboardListener() {
                        @Override
                        public void onLoadLeaderboardComplete(boolean success, long rawScore) {
                    scoreHard.setText(String.format("%,d", rawScore));
                    getLeaderboardScore(getString(R.string.leaderboard_online_mode), new OnLoadLeaderboardListener() {
                                @Override
                                public void onLoadLeaderboardComplete(boolean success, long rawScore) {
                        scoreOnline.setText(String.format("%,d", rawScore));

                        // setLoggedIn runs only after all three loads, so the loading text stays
                        // until the online score arrives.
                        setLoggedIn();
                    }
                });
                }
            });
        }
        });
    }

    /**
     * Loading...
     */

    public void setLoading(String Loading) {
        // Shared display with setLoggedIn and setLoggedOff: loading hides both bars, so only the
        // message is visible.
        greeting.setText(Loading); //sets loading text
        greeting.setVisibility(View.VISIBLE);//Shows loading text
        signOutBar.setVisibility(View.GONE); //Hides sign out bar
        signInBar.setVisibility(View.GONE); //Hides sign in bar
    }

    public void setLoginInitiating() {
        setLoading(getString(R.string.LoginInitiated));
    }

    public void setLoggedIn() {
        // Does nothing when signed out, leaving the menu in whatever state it is.
        if (isSignedIn()) {
            DBProfile profile = getProfile();

            final View profilePicContainer = findViewById(R.id.profilePicContainer);
            final ImageView profilePicture = findViewById(R.id.profilePicture);

            // A missing profile or an empty avatar hides the picture frame and clears the image;
            // otherwise ImageManager loads the avatar URI into the picture.
            if (profile == null || profile.getAvatar() == null || profile.getAvatar().isEmpty()) {
                profilePicContainer.setVisibility(View.GONE);
                profilePicture.setImageResource(0);
            } else {
                profilePicContainer.setVisibility(View.VISIBLE);
                ImageManager.create(this).loadImage(profilePicture, Uri.parse(profile.getAvatar()));
            }

            if (profile == null)
                greeting.setVisibility(View.GONE);
            else {
                greeting.setText(profile.getName());
                greeting.setVisibility(View.VISIBLE);
            }
            signOutBar.setVisibility(View.VISIBLE); //Shows sign out bar
            signInBar.setVisibility(View.GONE); //Hides sign in bar

            // When offline, the offline text replaces the signed-in view, because setLoading hides
            // both bars again.
            if (!isOnline()) setLoading(getString(R.string.isOffline));
        }
    }

    public void setLoggedOff() {
        greeting.setText(""); //Empty line
        greeting.setVisibility(View.GONE); //Hide Text view
        signOutBar.setVisibility(View.GONE); //Hides Text button background and button
        signInBar.setVisibility(View.VISIBLE);//Shows Text button background and button

        // When offline, the offline text replaces the sign-in bar, so sign-in cannot be tapped
        // while offline.
        if (!isOnline()) setLoading(getString(R.string.isOffline));
    }

    //Get Leader's scores
    public void getLeaderboardScore(String leaderboardId, final OnLoadLeaderboardListener onLoadLeaderboardListener) {
        // The listener is called once on every path. It gets (false, 0) when signed out, when
        // there is no client or when the task fails; (true, 0) when the result or its score is
        // null; otherwise (true, raw score).
        if (isSignedIn() && getLeaderboardClient() != null) {
            // Loads the current player's all-time score from the public collection.
            getLeaderboardClient().loadCurrentPlayerLeaderboardScore(leaderboardId,
                    LeaderboardVariant.TIME_SPAN_ALL_TIME,
                    LeaderboardVariant.COLLECTION_PUBLIC)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onComplete(Task<AnnotatedData<LeaderboardScore>> task) {
                            if (task.isSuccessful()) {
                                AnnotatedData<LeaderboardScore> score = task.getResult();
                                if (score == null) onLoadLeaderboardListener.onLoadLeaderboardComplete(true, 0);
                                else {
                                    LeaderboardScore sc = score.get();
                                    long raw = sc != null ? sc.getRawScore() : 0;
                                    onLoadLeaderboardListener.onLoadLeaderboardComplete(true, raw);
                                }
                            } else {
                                onLoadLeaderboardListener.onLoadLeaderboardComplete(false, 0);
                            }
                        }
                    });
        } else {
            onLoadLeaderboardListener.onLoadLeaderboardComplete(false, 0);
        }
    }

    /**
     * BroadcastReceiver detect connection changes
     */

    public class NetworkStateReceiver extends BroadcastReceiver {
        /**
         * Runs on each connectivity broadcast. When online and signed in it reloads the scores and
         * redraws the signed-in view; errors are only printed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(isOnline() && isSignedIn()){
                    refreshProfile();
                    // This runs right after the asynchronous chain starts, so the profile replaces
                    // the loading text at once and the chain's final setLoggedIn redraws it when
                    // the scores arrive.
                    setLoggedIn();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts activity
     */

    public void startCompatActivity(Intent intent){
        try {
            // Launches with a scene transition. Any exception while building the options or
            // starting the activity is printed and the launch is dropped.
            ActivityCompat.startActivity(MainActivity.this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this).toBundle());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startCompatActivityForResult(Intent intent, int requestCode){
        try {
            // Uses the same transition. The request code returns to onActivityResult, which does
            // not check it.
            ActivityCompat.startActivityForResult(
                    MainActivity.this,
                    intent,
                    requestCode,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this)
                            .toBundle()
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Check Internet connection
     */

    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline; a network that is still
        // connecting counts as online.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Callback for getLeaderboardScore: success is false when the score could not be loaded, and
     * rawScore is then 0.
     */
    interface OnLoadLeaderboardListener {
        void onLoadLeaderboardComplete(boolean success, long rawScore);
    }
}
