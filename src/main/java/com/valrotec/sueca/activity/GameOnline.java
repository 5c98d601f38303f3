/*
 * Runs an online card match for four seats in two teams. One device drives every stage: the
 * "master", whose user id equals the session id. Guests show what the master tells them and report
 * back. A game goes shuffle, deck broadcast, cut, deal, trump, showing hands, ten tricks of four
 * cards, the game-over screen, and an optional countdown into the next game. All traffic is
 * colon-separated text sent through the Firebase helper, and handleReceivedMessage hands each
 * message to four prefix-matching handlers. The master keeps one set of participant ids per stage
 * and moves on once a set's size equals the participant count, while background wait threads let
 * it skip an idle seat or play a card for it.
 */
package com.valrotec.sueca.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenviza.sueca.R;
import com.valrotec.sueca.helper.Firebase;
import com.valrotec.sueca.helper.PlayServices;
import com.valrotec.sueca.helper.Sound;
import com.valrotec.sueca.helper.Theme;
import com.valrotec.sueca.model.DBMessage;
import com.valrotec.sueca.model.DBProfile;
import com.valrotec.sueca.model.DBSession;
import com.valrotec.sueca.model.Deck;
import com.valrotec.sueca.model.Player;
import com.valrotec.sueca.model.Round;
import com.valrotec.sueca.model.Team;
import com.valrotec.sueca.view.Card;
import com.valrotec.sueca.view.Score;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All match state lives in these fields and is shared by the UI thread and the wait threads. The
 * wait threads post their view updates and stage changes back through runOnUiThread, so the
 * process* methods always run on the UI thread.
 */
public class GameOnline extends BaseGameActivity implements
        View.OnClickListener,
        Firebase.SessionStatusListener {

    static final String TAG = "SuecaOnline";
    /**
     * Screen sides returned by getPlayerPosition, relative to the local seat. The local player's
     * own seat always maps to BELOW, so on seat 3 the partner at seat 4 maps to TOP.
     */
    private static final int LEFT = 2;
    private static final int RIGHT = 3;
    private static final int TOP = 1;
    private static final int BELOW = 0;
    /**
     * Main points a team needs to end the match. While both teams are below it, showGameOver
     * offers Continue; once one reaches it, the button turns into Exit. A give-up sets the
     * winner's main score straight to this value.
     */
    static final int roundspergame = 3;

    final static boolean DEBUG_TIMEOUTS = false;
    final static boolean ENABLE_TOASTS = false;

    // Wait before a new round (ms) and shuffle duration (s)
    private int WAIT_NEWROUND = 1200;
    /**
     * WAIT_NEWROUND is slept in createNewRound before every trick after the first.
     * SHUFFLE_DURATION is multiplied by 1000 in the shuffle wait thread before the master
     * broadcasts START.
     */
    private int SHUFFLE_DURATION = 2;

    // Time, in seconds, to wait for action requests and plays
    private int REQUEST_TIMEOUT_ACTIONS = 10;
    /**
     * REQUEST_TIMEOUT_ACTIONS bounds the cut and trump-flip waits. REQUEST_TIMEOUT_PLAY is the
     * countdown for a seat whose timeouts counter is zero.
     */
    private int REQUEST_TIMEOUT_PLAY = 20;
    /**
     * A seat that has already timed out at least once gets this shorter countdown, so an idle
     * player costs 5 seconds a turn instead of 20.
     */
    private int REQUEST_TIMEOUT_PLAY_WARN = 5;
    /**
     * Number of one-second ticks, each split into two 500 ms halves, before the master starts the
     * next game.
     */
    private int NEWGAME_COUNTDOWN = 5;

    // Is the current game a quick game?
    public boolean isQuickGame = false;

    // Deck of cards
    private Deck baralho = null;

    // Current rounds list and local vars
    private Round CurrentRound;
    /**
     * Score view built in onCreate. drawViews moves it into the current mainview each time the
     * hand is drawn.
     */
    private Score score;

    /**
     * Seats 1 to 4, rebuilt by createPlayers for every game. Seats 1 and 2 always form equipa1,
     * and seats 3 and 4 form equipa2.
     */
    private Player p1;
    private Player p2;
    private Player p3;
    private Player p4;
    /**
     * Completed tricks of the current game, each holding four cards. Ten entries end the game,
     * because each seat holds ten cards.
     */
    private ArrayList<Round> rounds;
    /**
     * Main scores carried between games. createPlayers copies them out of the old teams before
     * building new ones, and switchToMainScreen and showGameError reset them to 0.
     */
    int team1MainScore = 0;
    int team2MainScore = 0;
    /**
     * Once true, sendMessage drops every outgoing message. It is set at match end, on errors and
     * when a player leaves, and it is cleared by onJoinSuccess and resetGameVars.
     */
    boolean isgameover = false;
    boolean isingameoverscreen = false;
    /**
     * Only while this is true does onSessionReady start a game, so a repeated ready signal during
     * play is ignored.
     */
    boolean isinmainscreen = true;

    /**
     * Rebuilt on each reloadLayout.
     */
    AdRequest adRequest;
    private Team equipa1;
    private Team equipa2;
    // Audio manager used for volume control
    private AudioManager audio;
    // Players participating in match and simultaneous sync barriers
    CopyOnWriteArrayList<DBProfile> mParticipants = null;
    /**
     * mParticipants, just above, is a copy-on-write list, so the broadcast loops iterate over a
     * snapshot and updateRoom can clear and refill it meanwhile. These sets are the per-stage
     * barriers. The master adds its own id when it performs a stage locally, and
     * handleReceivedFeedback adds each guest's id and moves on when the size reaches
     * mParticipants.size(). Because they are sets, a repeated acknowledgement from the same
     * participant counts once.
     */
    private Set<String> mDeckReceivedParticipants = new HashSet<>();
    private Set<String> mHandReceivedParticipants = new HashSet<>();
    private Set<String> mShowHandReceivedParticipants = new HashSet<>();
    private Set<String> mNewRoundReceivedParticipants = new HashSet<>();
    private Set<String> mCurrentRoundReceivedParticipants = new HashSet<>();
    // My scores
    int myScore = 0;
    /**
     * myScore grows across the games of one match. prevScore is where the next score animation
     * starts, so each game counts up from the previous total.
     */
    int prevScore = 0;
    /**
     * Incremented once per normally finished game in showGameOver.
     */
    int gamesplayed = 0;
    // Should the player's real name be sent to the others?
    boolean showMyName = true;
    /**
     * Main-screen buttons. reloadLayout re-registers them each time, because setContentView
     * creates new view objects.
     */
    static final int[] CLICKABLES = {
            R.id.button_invite_players, R.id.button_quick_game,R.id.button_join_friends
    };

    /**
     * switchToScreen makes exactly one of these visible and sets the others to GONE.
     */
    static final int[] SCREENS = {
            R.id.screen_game, R.id.screen_main, R.id.screen_gameover
    };
    /**
     * Seat whose turn it is, from 1 to 4. The master sets it to the start seat, then to the next
     * seat or to the trick winner. Guests take it from START and WAITPLAYCARD. During the cut and
     * trump stages it still holds the start seat, which getCutter and getChooser derive from.
     */
    private int CurrentPlayer = 1;
    /**
     * Start seat of the previous game. startGame advances it one step along getNextPlayer, so the
     * start rotates each game.
     */
    private int LastStartPlayer = 1;
    /**
     * Consecutive malformed decks and hands received. Each failure asks the master again, and the
     * third in a row aborts through leaveRoom.
     */
    int InvalidDecksCnt = 0;
    int InvalidHandCnt = 0;
    // Cut deck and flip trump dialogs
    AlertDialog dialogCutDeck = null;
    AlertDialog dialogFlipTrump = null;
    /**
     * False only between showSelectCard and a play. The card click handler requires !played, so a
     * second tap cannot play twice, and a CURRENTROUND message sets it back to true.
     */
    private boolean played = true;
    /**
     * Root of the current content view. reloadLayout replaces it, so views found before a reload
     * belong to a detached hierarchy.
     */
    RelativeLayout mainview;
    // Trump
    private Card trunfo;
    // Destinations
    private ImageView p1dest;
    /**
     * The four trick-slot placeholders drawn by drawCenterDestinations. getPlayerCardOriginLayout
     * takes its size from p1dest.
     */
    private ImageView p2dest;
    private ImageView p3dest;
    private ImageView p4dest;

    // Wait thread and dialog
    int mCurScreen = -1;
    /**
     * Per-stage wait state. Each *ForPlayer string holds the participant id, or "AI", named in the
     * wait dialog. Each thread runs the timeout, and each *Waiting flag tells that thread and the
     * feedback handlers whether the stage is still open.
     */
    ProgressDialog WaitCutDeckDialog = null;
    String WaitCutDeckForPlayer = "";
    Thread CutDeckWaitThread = null;
    /**
     * Set true right after the cut wait thread starts, and cleared by processDealCards and the
     * cancel methods. The timeout, the cut dialog and the CUTDECKOK handler all check it, so only
     * the first of them deals.
     */
    boolean CutDeckWaiting = false;

    // Wait thread and dialog
    Thread FlipTrumpWaitThread = null;
    ProgressDialog WaitFlipTrumpDialog = null;
    String WaitFlipTrumpForPlayer = "";
    boolean FlipTrumpWaiting = false;

    // Wait thread and dialog
    Thread ShuffleWaitThread = null;
    ProgressDialog WaitShuffleDialog = null;
    String WaitShuffleForPlayer = "";
    boolean ShuffleWaiting = false;

    // Wait thread
    Thread PlayCardWaitThread = null;
    /**
     * cancelWaitPlayCard clears this before interrupting the countdown, so an interrupted
     * countdown's last step plays nothing.
     */
    boolean PlayCardWaiting = false;

    // Wait thread
    Thread WaitContinueThread = null;
    /**
     * Keeps showWaitContinue from restarting a countdown that is already running.
     */
    boolean WaitContinueWaiting = false;

    /**
     * Session id, which equals the master's user id; isMaster and getMaster compare against it. It
     * becomes null after leaving or a failed join. It starts as "", so leaveRoom before any
     * session still takes the session branch.
     */
    String mRoomId  = "";
    /**
     * Holds "P1" until onAuthenticationChanged stores the real user id. Outside multiplayer,
     * getPlayerObjFromParticipantID maps it to p1.
     */
    String mMyId = "P1";
    boolean mWaitRoomDismissedFromCode = false;
    /**
     * HANDOK replies count only while this is true. processDealCards sets it and processFlipTrump
     * clears it.
     */
    private boolean HandFeedBackWaiting = false;
    /**
     * Opens the SHOWHANDOK barrier between processStartPlay and processNewRound.
     */
    private boolean ShowHandWaitFeedBack = false;
    /**
     * Created lazily by showProgressDialog and reused afterwards.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Reads the name-sharing preference, then builds the score view pinned to the top-left corner
     * with 10 dp margins. It also picks a random previous start seat from 1 to 4: a draw of 2
     * gives LastStartPlayer 3, so the first game starts at getNextPlayer(3) = 1. reloadLayout(0)
     * leaves the main screen showing a wait spinner until sign-in reports back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Get user preferences
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        showMyName = prefs.getBoolean("prefShowRealName", true);

        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create view
        reloadLayout(0);
        reloadTheme(false);

        // Initialize Score object
        score = new Score(this);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        p.setMargins(getPixels(10), getPixels(10), 0, 0);
        score.setLayoutParams(p);
        score.setRounds(roundspergame);

        // Vary starting player
        Random r = new Random();
        LastStartPlayer = r.nextInt(4) + 1;

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mParticipants = new CopyOnWriteArrayList<>();
    }

    /**
     * On success it stores the user id used by every seat lookup, registers this activity as the
     * helper's listener and swaps the spinner for the main buttons. A failed sign-in closes the
     * activity.
     */
    @Override
    public void onAuthenticationChanged(DBProfile profile) {
        if (profile != null) {
            log(TAG, "Sign-in succeeded.", false);

            mMyId = profile.getUid();

            Firebase.initialize(profile, this);
            switchToMainScreen();

        } else {
            log(TAG, "Sign-in failed.", false);
            finish();
        }

    }


    // Reloads the layout and navigates to the requested screen
    public void reloadLayout(int screenId) {
        // Load UI
        setContentView(R.layout.game_online);
        // setContentView creates fresh views, so everything below re-hides the seat panels,
        // countdowns, hands and trump, and re-registers the button listeners. A screenId of 0
        // lands on the main screen with the please-wait spinner, as onCreate does before sign-in.
        mainview = (RelativeLayout) findViewById(R.id.MainView);

        // Hide everything for now
        ((RelativeLayout) mainview.findViewById(R.id.playertopinfo))
                .setVisibility(View.INVISIBLE);
        ((RelativeLayout) mainview.findViewById(R.id.playerleftinfo))
                .setVisibility(View.INVISIBLE);
        ((RelativeLayout) mainview.findViewById(R.id.playerrightinfo))
                .setVisibility(View.INVISIBLE);
        ((RelativeLayout) mainview.findViewById(R.id.playerbotinfo))
                .setVisibility(View.INVISIBLE);

        // Hide countdowns
        RelativeLayout rCountdown = (RelativeLayout) mainview
                .findViewById(R.id.rCountdown);
        RelativeLayout lCountdown = (RelativeLayout) mainview
                .findViewById(R.id.lCountdown);
        RelativeLayout tCountdown = (RelativeLayout) mainview
                .findViewById(R.id.tCountdown);
        RelativeLayout bCountdown = (RelativeLayout) mainview
                .findViewById(R.id.bCountdown);

        if (rCountdown != null)
            rCountdown.setVisibility(View.INVISIBLE);
        if (lCountdown != null)
            lCountdown.setVisibility(View.INVISIBLE);
        if (tCountdown != null)
            tCountdown.setVisibility(View.INVISIBLE);
        if (bCountdown != null)
            bCountdown.setVisibility(View.INVISIBLE);

        hideCards();
        hideTrump();

        for (int id : CLICKABLES) {
            findViewById(id).setOnClickListener(this);
        }

        adRequest = new AdRequest.Builder().build();

        // Go to the desired screen
        if (screenId > 0)
            switchToScreen(screenId);
        else {
            switchToScreen(R.id.screen_main);
            showMainWait(R.string.please_wait);
        }
    }

    // Applies the current theme to all relevant views
    public void reloadTheme(boolean rloadcards) {
        // Paints the background on the visible screen, or on the root before any screen was
        // chosen, and falls back to the root if that fails. With rloadcards set it also repaints
        // all 30 back-card slots: top slots get the vertical back, left slots Horizontal2 and
        // right slots Horizontal.
        try {
            if (mCurScreen > 0) {
                findViewById(mCurScreen).setBackgroundResource(
                        Theme.getBackground(this));
            } else
                mainview.setBackgroundResource(Theme.getBackground(this));
        } catch (Exception e) {
            e.printStackTrace();
            mainview.setBackgroundResource(Theme.getBackground(this));
        }

        if (rloadcards) {
            // Back card for all hand views
            if (findViewById(R.id.tv1) != null)
                ((ImageView) findViewById(R.id.tv1))
                        .setImageResource(Theme.getBackcard_Vertical(this));
            if (findViewById(R.id.tv2) != null)
                ((ImageView) findViewById(R.id.tv2))
                        .setImageResource(Theme.getBackcard_Vertical(this));
            if (findViewById(R.id.tv3) != null)
                ((ImageView) findViewById(R.id.tv3))
                        .setImageResource(Theme.getBackcard_Vertical(this));
            if (findViewById(R.id.tv4) != null)
                ((ImageView) findViewById(R.id.tv4))
                        .setImageResource(Theme.getBackcard_Vertical(this));
            if (findViewById(R.id.tv5) != null)
                ((ImageView) findViewById(R.id.tv5))
                        .setImageResource(Theme.getBackcard_Vertical(this));
            if (findViewById(R.id.tv6) != null)
                ((ImageView) findViewById(R.id.tv6))
                        .setImageResource(Theme.getBackcard_Vertical(this));
            if (findViewById(R.id.tv7) != null)
                ((ImageView) findViewById(R.id.tv7))
                        .setImageResource(Theme.getBackcard_Vertical(this));
            if (findViewById(R.id.tv8) != null)
                ((ImageView) findViewById(R.id.tv8))
                        .setImageResource(Theme.getBackcard_Vertical(this));
            if (findViewById(R.id.tv9) != null)
                ((ImageView) findViewById(R.id.tv9))
                        .setImageResource(Theme.getBackcard_Vertical(this));
            if (findViewById(R.id.tv10) != null)
                ((ImageView) findViewById(R.id.tv10))
                        .setImageResource(Theme.getBackcard_Vertical(this));

            if (findViewById(R.id.lv1) != null)
                ((ImageView) findViewById(R.id.lv1))
                        .setImageResource(Theme.getBackcard_Horizontal2(this));
            if (findViewById(R.id.lv2) != null)
                ((ImageView) findViewById(R.id.lv2))
                        .setImageResource(Theme.getBackcard_Horizontal2(this));
            if (findViewById(R.id.lv3) != null)
                ((ImageView) findViewById(R.id.lv3))
                        .setImageResource(Theme.getBackcard_Horizontal2(this));
            if (findViewById(R.id.lv4) != null)
                ((ImageView) findViewById(R.id.lv4))
                        .setImageResource(Theme.getBackcard_Horizontal2(this));
            if (findViewById(R.id.lv5) != null)
                ((ImageView) findViewById(R.id.lv5))
                        .setImageResource(Theme.getBackcard_Horizontal2(this));
            if (findViewById(R.id.lv6) != null)
                ((ImageView) findViewById(R.id.lv6))
                        .setImageResource(Theme.getBackcard_Horizontal2(this));
            if (findViewById(R.id.lv7) != null)
                ((ImageView) findViewById(R.id.lv7))
                        .setImageResource(Theme.getBackcard_Horizontal2(this));
            if (findViewById(R.id.lv8) != null)
                ((ImageView) findViewById(R.id.lv8))
                        .setImageResource(Theme.getBackcard_Horizontal2(this));
            if (findViewById(R.id.lv9) != null)
                ((ImageView) findViewById(R.id.lv9))
                        .setImageResource(Theme.getBackcard_Horizontal2(this));
            if (findViewById(R.id.lv10) != null)
                ((ImageView) findViewById(R.id.lv10))
                        .setImageResource(Theme.getBackcard_Horizontal2(this));

            // Right hand uses a different horizontal back card
            if (findViewById(R.id.rv1) != null)
                ((ImageView) findViewById(R.id.rv1))
                        .setImageResource(Theme.getBackcard_Horizontal(this));
            if (findViewById(R.id.rv2) != null)
                ((ImageView) findViewById(R.id.rv2))
                        .setImageResource(Theme.getBackcard_Horizontal(this));
            if (findViewById(R.id.rv3) != null)
                ((ImageView) findViewById(R.id.rv3))
                        .setImageResource(Theme.getBackcard_Horizontal(this));
            if (findViewById(R.id.rv4) != null)
                ((ImageView) findViewById(R.id.rv4))
                        .setImageResource(Theme.getBackcard_Horizontal(this));
            if (findViewById(R.id.rv5) != null)
                ((ImageView) findViewById(R.id.rv5))
                        .setImageResource(Theme.getBackcard_Horizontal(this));
            if (findViewById(R.id.rv6) != null)
                ((ImageView) findViewById(R.id.rv6))
                        .setImageResource(Theme.getBackcard_Horizontal(this));
            if (findViewById(R.id.rv7) != null)
                ((ImageView) findViewById(R.id.rv7))
                        .setImageResource(Theme.getBackcard_Horizontal(this));
            if (findViewById(R.id.rv8) != null)
                ((ImageView) findViewById(R.id.rv8))
                        .setImageResource(Theme.getBackcard_Horizontal(this));
            if (findViewById(R.id.rv9) != null)
                ((ImageView) findViewById(R.id.rv9))
                        .setImageResource(Theme.getBackcard_Horizontal(this));
            if (findViewById(R.id.rv10) != null)
                ((ImageView) findViewById(R.id.rv10))
                        .setImageResource(Theme.getBackcard_Horizontal(this));
        }
    }

    /**
     * Each button starts a different way into a session: creating one, typing an invite code, or
     * matchmaking. isQuickGame later decides whether showGameOver animates the score. Any
     * exception is printed and the screen stays as it was.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.button_invite_players:
                    Firebase.createSession(false);
                    isQuickGame = false;
                    break;
                case R.id.button_join_friends:
                    joinSession();
                    isQuickGame = false;
                    break;
                case R.id.button_quick_game:
                    startQuickGame();
                    break;
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * The dialog cannot be closed by back or outside taps, only by its buttons. The code is sent
     * exactly as typed; only an empty field is refused, with a toast and no join.
     */
    void joinSession() {
        // Get the dialog.xml file and inflate it
        View view = (LayoutInflater.from(this) .inflate(R.layout.input_dialog, null));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final EditText userInput = (EditText) view .findViewById(R.id.userInputDialog);

        // set dialog buttons
        builder .setCancelable(false) .setPositiveButton(R.string.invite_code_ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                        String accessCode = userInput.getText().toString();
                        if (!accessCode.isEmpty()) {
                            Firebase.joinSession(accessCode);
                        } else {
                            Toast.makeText(GameOnline.this,R.string.invite_code_invalid,Toast.LENGTH_SHORT).show();
                        }
                        }catch(Exception e){e.printStackTrace();}
                    }
                }) .setNegativeButton(R.string.invite_code_cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int whichButton) { dialog.cancel(); } });

        // Create alert dialog
        AlertDialog alert = builder.create();

        // Show it
        alert.show();
    }

    /**
     * isQuickGame is set before the sign-in check. When not signed in, showGameError(0) shows the
     * generic problem message, whose OK finishes the activity.
     */
    void startQuickGame() {
        try {
            // Quick-start a game
            isQuickGame = true;
            if (isSignedIn()) {
                showMainWait(R.string.quick_game_wait);
                keepScreenOn();
                Firebase.findSession();
            } else {
                showGameError(0);
            }
        }catch(Exception e){e.printStackTrace();showGameError(0);}
    }

    /**
     * Only clears the keep-screen-on flag; the session is left open.
     */
    @Override
    public void onStop() {

        log(TAG, "**** got onStop", false);

        // stop trying to keep the screen on
        stopKeepingScreenOn();
        super.onStop();
    }

    /**
     * Back during a game or on the game-over screen asks before giving up. Elsewhere it leaves at
     * once. Both paths end in leaveRoom and finish. Volume keys adjust the music stream, which
     * onCreate made the activity's volume stream, and are consumed with the system volume UI
     * shown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isFinishing()) return super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurScreen == R.id.screen_game  || mCurScreen == R.id.screen_gameover) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.GiveUp)
                        .setMessage(R.string.GiveUpMsg)
                        .setPositiveButton(R.string.Yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        leaveRoom();
                                        finish();
                                    }
                                }).setNegativeButton(R.string.No, null).show();
            } else {
                // Outside a game, leave without asking
                leaveRoom();
                finish();
            }
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Leave the room.
    void leaveRoom() {
        // LEAVEROOM is broadcast before exitSession because sendMessage drops everything once the
        // helper has no session; peers handle it in handlePlayerLeft. Setting mRoomId to null
        // makes a second call go straight to the main screen. While isgameover is set, sendMessage
        // drops the LEAVEROOM broadcast.
        try {
            log(TAG, "Leaving room.", false);
            dismissAllDialogs();
            stopKeepingScreenOn();
            if (mRoomId != null) {
                sendLeavingRoom();
                Firebase.exitSession();
                mRoomId = null;
            } else {
                switchToMainScreen();
            }
        }catch(Exception e){e.printStackTrace();switchToMainScreen();}
    }

    // Show the waiting message while other players join the room
    void showWaitingRoom() {
        // The spinner text tells the player to wait for others; showMainWait adds the invite code
        // when the session is private.
        mWaitRoomDismissedFromCode = false;
        showMainWait(R.string.players_wait);
    }

    /**
     * Hides the spinner when the game starts.
     */
    void dismissWaitingRoom() {
        mWaitRoomDismissedFromCode = true;
        hideMainWait();
    }

    // Called when Firebase has successfully connected to the room
    @Override
    public void onJoinSuccess(DBSession session) {
        // isgameover is cleared here so messages can be sent again. The participant copy is
        // unsorted until updateRoom runs in resetGameVars, before createPlayers reads it by index.
        log(TAG, "onConnectedToRoom.", false);

        mRoomId = session.getSessionId();
        isgameover = false;
        mParticipants.clear();
        mParticipants.addAll(Firebase.getParticipants());
        showWaitingRoom();
        log(TAG, "Room ID: " + mRoomId + "\nMy ID " + mMyId
                + "<< CONNECTED TO ROOM>>", false);
    }

    /**
     * Forgets the session and shows the generic error.
     */
    @Override
    public void onJoinFailure(final int exit_code) {
        mRoomId = null;
        showGameError(0);
    }

    /**
     * While a game is running, a closed session counts as the others giving up:
     * showGameOver(false) awards the match to the local team. After game over it does nothing.
     */
    @Override
    public void onSessionClosed()
    {
        if(!isgameover){
            mRoomId = null;
            showGameOver(false);
        }
    }

    /**
     * Every device runs startGame, but only the master goes past resetGameVars; guests then wait
     * for START.
     */
    @Override
    public void onSessionReady()
    {
        // The owner's helper reports ready again after kicking an extra player: only start from the main screen
        if (isinmainscreen)
            startGame();
    }

    /**
     * The dialog appears only while the game is not yet over, and its OK finishes the activity. In
     * every case the teams and main scores are cleared and isgameover is set, which stops all
     * further sends. A messageResId of 0 selects R.string.game_problem.
     */
    void showGameError(int messageResId) {
        dismissAllDialogs();
        if(!isgameover) {
            try {
        showErrorMsg(getString(messageResId == 0 ? R.string.game_problem : messageResId),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { finish(); }
        });
            } catch (Exception e) {e.printStackTrace();}
            switchToMainScreen();
        }
        equipa1 = null;
        equipa2 = null;
        team1MainScore = 0;
        team2MainScore = 0;
        isgameover = true;
    }

    // We treat the departure of any participant that is not us as a "player has left".
    // There is no distinction between "leaving on purpose" and "getting disconnected".
    public void handlePlayerLeft(String id) {
        // Always ends the local session. If no teams exist yet, nothing was dealt and the main
        // buttons return; otherwise showGameOver(false) gives the match to the local team. The id
        // is removed from every barrier, so a count reached later would not include it.
        log(TAG, "" + id + " has left the room!", true);
        log(TAG, "" + id + " will be removed from game!", true);
        log(TAG, "We are alone in the room, end the match right now!", true);
        Firebase.exitSession();
        dismissAllDialogs();
        if(!isgameover) {
            isgameover = true;
            // Removed before any deal: back to the buttons, and the next table's join resets isgameover
            if (equipa1 == null)
                switchToMainScreen();
            else
                showGameOver(false);
        }
        mDeckReceivedParticipants.remove(id);
        mHandReceivedParticipants.remove(id);
        mShowHandReceivedParticipants.remove(id);
        mNewRoundReceivedParticipants.remove(id);
        mCurrentRoundReceivedParticipants.remove(id);
    }

    /**
     * updateRoom runs in both cases; it keeps the previous list when fewer than two participants
     * remain.
     */
    @Override
    public void onParticipantLeft(DBProfile participant) {
        // A kicked extra player leaves the table full: only our own departure or being left alone ends the game
        if (Firebase.getParticipants().size() < 2 || participant.getUid().equals(mMyId))
            handlePlayerLeft(participant.getUid());
        updateRoom();
    }

    /**
     * The copy is sorted by user id ignoring case, so every device derives the same order and
     * createPlayers gives everyone the same seats. Null profiles or ids compare as equal. With one
     * participant or none the stored list is left unchanged, and when not signed in nothing
     * happens.
     */
    void updateRoom() {
        if (!isSignedIn()) {
            return;
        }
        ArrayList<DBProfile> participants = new ArrayList<>(Firebase.getParticipants());
        if (participants.size() > 1) {
            // sort by player ID
            Collections.sort(participants, new Comparator<DBProfile>() {
                @Override
                public int compare(DBProfile p1, DBProfile p2) {
                    if (p1 == null || p2 == null || p1.getUid() == null || p2.getUid() == null) {
                        return 0;
                    }
                    return p1.getUid().compareToIgnoreCase(p2.getUid());
                }
            });
            // store sorted list
            mParticipants.clear();
            mParticipants.addAll(participants);
        }
    }

    /**
     * Re-sorts the list so a new participant takes its place in the seat order.
     */
    @Override
    public void onParticipantJoined(DBProfile participant) {
        updateRoom();
    }

    /**
     * Linear search by user id; returns null when no participant matches.
     */
    public DBProfile getParticipantFromId(String id) {
        for ( DBProfile p : mParticipants ) {
            if (p != null && p.getUid() != null && p.getUid().equals(id)) {
                return p;
            }
        }
        return null;
    }
    /**
     * Index into the sorted list. An index at or past the size throws, which is why createPlayers
     * checks the size before reading indexes 1 to 3.
     */
    public DBProfile getParticipantFromIndex(int i) {
        return mParticipants.get(i);
    }
    /**
     * False before any session is joined. In that case each process* method runs its stage locally
     * instead of sending messages.
     */
    public boolean isMultiplayer() {
        if ( mParticipants != null && mParticipants.size() > 0 )
            return true;
        return false;
    }
    /**
     * True when the session id equals the local user id. It is also true outside multiplayer or
     * when either id is null, so the local-only path acts as its own master.
     */
    public boolean isMaster() {
        if (isMultiplayer() && mRoomId != null && mMyId != null)
            return mRoomId.equals(mMyId);
        return true;
    }
    /**
     * Finds the participant whose id is the session id. A null result reaches sendMessage, which
     * then drops the message.
     */
    public DBProfile getMaster() {

        if (isMultiplayer() && mParticipants != null && mParticipants.size() > 0) {
            for ( DBProfile p : mParticipants){
                if(p.getUid().equals(mRoomId))
                    return p;
            }
        }

        return null;
    }
    /**
     * Returns the seat with that number. Any other id, including 0, falls back to p1, so callers
     * get p1 rather than null once seats exist.
     */
    public Player getPlayerObj(int id) {
        if (p1 != null && p1.getId() == id)
            return p1;
        else if (p2 != null && p2.getId() == id)
            return p2;
        else if (p3 != null && p3.getId() == id)
            return p3;
        else if (p4 != null && p4.getId() == id)
            return p4;
        else
            return p1;
    }
    /**
     * Matches only human seats with a participant. Outside multiplayer, or for a null id, only the
     * local id maps, and it maps to p1.
     */
    public Player getPlayerObjFromParticipantID(String id) {
        if(!isMultiplayer() || id == null){
            if(id != null && id.equals(mMyId))
                return p1;
            return null;
        }
        if (p1 != null && p1.isHuman() && p1.getParticipant() != null  && p1.getParticipant().getUid() != null && p1.getParticipant().getUid().equals(id))
            return p1;
        else if (p2 != null && p2.isHuman() && p2.getParticipant() != null  && p2.getParticipant().getUid() != null && p2.getParticipant().getUid().equals(id))
            return p2;
        else if (p3 != null && p3.isHuman() && p3.getParticipant() != null  && p3.getParticipant().getUid() != null && p3.getParticipant().getUid().equals(id))
            return p3;
        else if (p4 != null && p4.isHuman() && p4.getParticipant() != null  && p4.getParticipant().getUid() != null && p4.getParticipant().getUid().equals(id))
            return p4;
        else
            return null;
    }

    /**
     * The shuffler is the same seat as the trump chooser, the start seat's partner: getShuffler(1)
     * returns 2.
     */
    public int getShuffler(int playerID) {
        return getChooser(playerID);
    }
    // Reset all contents from previous game
    void resetGameVars() {
        // Brings the device to the game screen with empty state. updateRoom re-sorts before
        // createPlayers assigns seats. Card views of the old trick are detached from their parent
        // after reloadLayout, before CurrentRound is dropped. Every barrier, the deck, the tricks
        // and the trump start empty.
        keepScreenOn();
        updateRoom();
        // Hide all layouts
        isingameoverscreen = false;
        isinmainscreen = false;

        // initialize game screen
        reloadLayout(R.id.screen_game);
        reloadTheme(true);

        isgameover = false;
        cancelCutDeck();
        cancelWaitCutDeck();

        mDeckReceivedParticipants.clear();
        mHandReceivedParticipants.clear();
        mShowHandReceivedParticipants.clear();
        mNewRoundReceivedParticipants.clear();
        mCurrentRoundReceivedParticipants.clear();

        baralho = new Deck(this);
        rounds = new ArrayList<Round>();
        trunfo = null;
        if (CurrentRound != null) {
            if (CurrentRound.cards != null) {
                for (int i = 0; i < CurrentRound.cards.size(); i++) {
                    if (CurrentRound.cards.get(i).getParent() != null)
                        ((ViewGroup) CurrentRound.cards.get(i).getParent())
                                .removeView(CurrentRound.cards.get(i));
                }
            }
        }
        CurrentRound = null;
        final LinearLayout cardrow = (LinearLayout) findViewById(R.id.playercardrow1);
        final LinearLayout cardrow2 = (LinearLayout) findViewById(R.id.playercardrow2);
        cardrow.removeAllViews();
        cardrow2.removeAllViews();

        hideCards();
        hideTrump();
        RelativeLayout rCountdown = (RelativeLayout) mainview
                .findViewById(R.id.rCountdown);
        RelativeLayout lCountdown = (RelativeLayout) mainview
                .findViewById(R.id.lCountdown);
        RelativeLayout tCountdown = (RelativeLayout) mainview
                .findViewById(R.id.tCountdown);
        RelativeLayout bCountdown = (RelativeLayout) mainview
                .findViewById(R.id.bCountdown);
        if (rCountdown != null)
            rCountdown.setVisibility(View.INVISIBLE);
        if (lCountdown != null)
            lCountdown.setVisibility(View.INVISIBLE);
        if (tCountdown != null)
            tCountdown.setVisibility(View.INVISIBLE);
        if (bCountdown != null)
            bCountdown.setVisibility(View.INVISIBLE);
    }
    // Start the game
    void startGame() {

        // Reset the game to its default state
        resetGameVars();

        // Are we the master? If we are we are in charge of the flow
        if (isMaster()) {

                log(TAG, "I am master of the flow!", false);

                // Only the master creates seats here. Guests create theirs in startMatch once
                // START arrives.
                createPlayers();

                // Next player after the last starter begins
                LastStartPlayer = CurrentPlayer = getNextPlayer(LastStartPlayer);
                // Generate deck of cards
                baralho.NewDeck();
                // The master already holds the deck, so it counts itself in the STARTOK barrier.
                // With two participants, one guest's STARTOK makes the count 2 and starts the cut.
                mDeckReceivedParticipants.add(mMyId);

                log(TAG, "STARTPLAYER = " + String.valueOf(CurrentPlayer), true);

                sendPlayerName();
                // Starts the shuffle wait on every device. The shuffle thread broadcasts START
                // after SHUFFLE_DURATION seconds.
                processShuffle();

        } else {
            log(TAG, "I am but a simple droid, going with the flow!", false);
        }
    }

    // Start the match as a guest
    public void startMatch() {

        // Called from the START handler only after a full 40-card deck was imported. The spinner
        // still showing from the waiting room is hidden here.
        dismissWaitingRoom();

        // Create the players id -> 1-4
        createPlayers();

        // Send player names
        sendPlayerName();
    }

    public void createPlayers() {
        // Create 4 players
        p1 = new Player(getString(R.string.P1Name), 0, true, 1);
        p2 = new Player(getString(R.string.P2Name), 0, false, 2);
        p3 = new Player(getString(R.string.P3Name), 0, false, 3);
        p4 = new Player(getString(R.string.P4Name), 0, false, 4);

        // If match is online, we assign DBProfiles to all human players
        if (isMultiplayer()) {

            // Assign participants to humans
            p1.setHuman(true);
            // Seat order follows the sorted participants: index 0 takes seat 1, index 1 seat 3,
            // index 2 seat 2 and index 3 seat 4. Two humans therefore sit on opposite teams, a
            // third becomes seat 1's partner, and unfilled seats stay AI.
            p1.setParticipant(getParticipantFromIndex(0));
            p1.setName(p1.getParticipant().getName());
            if (mParticipants.size() >= 2) {
                p3.setHuman(true);
                p3.setParticipant(getParticipantFromIndex(1));
                p3.setName(p3.getParticipant().getName());
            }
            if (mParticipants.size() >= 3) {
                p2.setHuman(true);
                p2.setParticipant(getParticipantFromIndex(2));
                p2.setName(p2.getParticipant().getName());
            }
            if (mParticipants.size() == 4) {
                p4.setHuman(true);
                p4.setParticipant(getParticipantFromIndex(3));
                p4.setName(p4.getParticipant().getName());
            }

        }

        // Tell each player who are his teammates and his rivals
        p1.setOtherPlayers(p3, p4, p2);
        // Each call passes the two seats of the other team first and the partner last.
        p2.setOtherPlayers(p3, p4, p1);
        p3.setOtherPlayers(p1, p2, p4);
        p4.setOtherPlayers(p1, p2, p3);

        // The teams are rebuilt each game, so their main scores are copied out first. On the first
        // game, or after showGameError, both teams are null and the fields keep 0.
        if (equipa1 != null && equipa2 != null){
            team1MainScore = equipa1.getMainScore();
            team2MainScore = equipa2.getMainScore();
        }

        // Create 2 teams
        equipa1 = new Team(getString(R.string.We), p1, p2);
        equipa2 = new Team(getString(R.string.Them), p3, p4);

        // Our team is always shown first
        if (myTeam() == equipa1) {
            // The score view lists the local team first, so its colors follow the local player
            // rather than the seat numbers.
            score.setTeam1(equipa1, "#A69FF5");
            score.setTeam2(equipa2, "#F01620");
        } else {
            score.setTeam1(equipa2, "#F01620");
            score.setTeam2(equipa1, "#A69FF5");
        }

        // Set score values
        equipa1.setMainScore(team1MainScore, roundspergame);
        equipa2.setMainScore(team2MainScore, roundspergame);
        score.setRounds(roundspergame);
        score.invalidate();

        updatePlayerNames();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Online actions
    // Shuffle and cut
    public void sendWaitShuffleActionToPlayer(DBProfile p, String participantID) {
        // sendPlayerName broadcasts to every participant, so the fan-out loop over N guests
        // repeats the name N times.
        sendPlayerName();
        // "WAITSHUFFLE:<id>", where id is a participant's user id or "AI"; the receiver requires
        // exactly two parts after splitting on ':'.
        sendMessage(p, "WAITSHUFFLE:" + participantID);
    }

    public void sendCancelWaitShuffleActionToPlayer(DBProfile p) {
        sendMessage(p, "CANCELWAITSHUFFLE:");
    }

    /**
     * Sent only to the cutter; it opens the cut dialog there.
     */
    public void sendCutDeckActionToPlayer(DBProfile p) {
        sendMessage(p, "CUTDECK:");
    }

    /**
     * Announces whose cut is awaited. Receivers start their own wait thread, which sets
     * CutDeckWaiting.
     */
    public void sendWaitCutDeckActionToPlayer(DBProfile p, String participantID) {
        sendPlayerName();
        sendMessage(p, "WAITCUTDECK:" + participantID);
    }

    public void sendCancelWaitCutDeckActionToPlayer(DBProfile p) {
        sendMessage(p, "CANCELWAITCUTDECK:");
    }

    public void sendCancelCutDeckActionToPlayer(DBProfile p) {
        sendMessage(p, "CANCELCUTDECK:");
    }

    // Send the deck; it is the same for all players
    public void sendDeck(DBProfile p) {
        // Receivers import it and expect exactly 40 cards, asking again with REQUESTDECK
        // otherwise.
        sendMessage(p, "DECK:" + baralho.toSimpleString());
    }

    // Flip trump
    public void sendFlipTrumpActionToPlayer(DBProfile p) {
        // Sent only to the chooser; it opens the above/below dialog there.
        sendMessage(p, "FLIPTRUMP:");
    }

    public void sendWaitFlipTrumpActionToPlayer(DBProfile p, String participantId) {
        sendPlayerName();
        sendMessage(p, "WAITFLIPTRUMP:" + participantId);
    }

    public void sendCancelWaitFlipTrumpActionToPlayer(DBProfile p) {
        sendMessage(p, "CANCELWAITFLIPTRUMP:");
    }

    public void sendCancelFlipTrumpActionToPlayer(DBProfile p) {
        sendMessage(p, "CANCELFLIPTRUMP:");
    }

    // Play card
    public void sendWaitPlayCardActionToPlayer(DBProfile p, int PlayerID, int timeouts) {

        // "WAITPLAYCARD:<seat>:<timeouts>". The receiver requires three parts and shortens the
        // countdown when timeouts is above zero.
        sendMessage(p, "WAITPLAYCARD:" + String.valueOf(PlayerID) + ":" + String.valueOf(timeouts));

    }

    /**
     * A seat of 0 clears every seat's countdown on the receiver.
     */
    public void sendCancelWaitPlayCardActionToPlayer(DBProfile p, int PlayerID) {
        sendMessage(p, "CANCELWAITPLAYCARD:" + String.valueOf(PlayerID));
    }

    // Set trump for each player
    public void sendSetTrumpActionToPlayer(DBProfile p, String trumpcard) {
        // "SETTRUMP:<card>"; the receiver requires two parts.
        sendMessage(p, "SETTRUMP:" + trumpcard);
    }

    public void sendShowHandActionToPlayer(DBProfile p) { sendMessage(p, "SHOWHAND:"); }

    /**
     * The receiver requires three parts, so the round's simple string must supply exactly two
     * colon-separated fields. "NEWROUND:" splits to a single element, because Java's split drops
     * trailing empty strings, and creates a round with no previous trick.
     */
    public void sendNewRoundActionToPlayer(DBProfile p, Round roundinfo) {
        // Send the finished round; on the first round there is none
        if (roundinfo != null)
            sendMessage(p, "NEWROUND:" + roundinfo.toSimpleString());
        else
            sendMessage(p, "NEWROUND:");
    }

    /**
     * Only sent when the preference allows it; otherwise peers keep the name set in createPlayers.
     */
    public void sendPlayerName() {
        if (showMyName)
            broadcastMessage("PLAYERNAME:" + getProfile().getName());
    }

    /**
     * Peers treat the sender as having left through handlePlayerLeft.
     */
    public void sendLeavingRoom() {
        broadcastMessage("LEAVEROOM:");
    }

    public void sendGameOverActionToPlayer(DBProfile p) {
        sendMessage(p, "GAMEOVER:");
    }

    public void sendShowWaitContinueToPlayer(DBProfile p) {
        sendMessage(p, "WAITCONTINUE:");
    }

    public void sendStartNewGameToPlayer(DBProfile p) {
        sendMessage(p, "STARTNEWGAME:");
    }

    /**
     * "SENDSELECTEDCARD:<card>:<seat>". The master accepts it only when the sender owns that seat
     * and the card is valid for the trick.
     */
    public void sendSelectedCard(Card card, int PlayerID) {
        // Send the selected card to the master
        sendMessage(getMaster(), "SENDSELECTEDCARD:" + card.toSimpleString() + ":" + String.valueOf(PlayerID));
    }

    /**
     * Same three-part format as NEWROUND. Receivers redraw the trick and answer CURRENTROUNDOK.
     */
    public void sendCurrentRoundToPlayer(DBProfile p, Round roundinfo) {
        // Send the cards played so far in the current round
        if (roundinfo != null)
            sendMessage(p, "CURRENTROUND:" + roundinfo.toSimpleString());
        else
            sendMessage(p, "CURRENTROUND:");
    }

    /**
     * All four hands go to the guest in four messages, so it can draw every seat's hand. The guest
     * acknowledges once all four hold ten cards.
     */
    public void sendHands(DBProfile p) {
        // Send every player cards
        sendMessage(p, "HAND:1:" + p1.cardsToSimpleString());
        sendMessage(p, "HAND:2:" + p2.cardsToSimpleString());
        sendMessage(p, "HAND:3:" + p3.cardsToSimpleString());
        sendMessage(p, "HAND:4:" + p4.cardsToSimpleString());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Feedback and requests sent to the master
    public void sendStartFeedback() { sendMessage(getMaster(), "STARTOK:"); }

    /**
     * Acknowledgements for the master's barriers. Each one is counted once per participant because
     * the barriers are sets.
     */
    public void sendHandFeedback() { sendMessage(getMaster(), "HANDOK:"); }

    public void sendShowHandFeedback() { sendMessage(getMaster(), "SHOWHANDOK:"); }

    public void sendNewRoundFeedback() { sendMessage(getMaster(), "NEWROUNDOK:"); }

    public void sendCurrentRoundFeedback() { sendMessage(getMaster(), "CURRENTROUNDOK:"); }

    /**
     * Carries 1 for above and 0 for below. The master's handler checks only the prefix and
     * FlipTrumpWaiting before setting the trump.
     */
    public void sendFlipFeedback(int above) { sendMessage(getMaster(), "FLIPOK:" + String.valueOf(above)); }

    /**
     * The cut dialog sends the seek bar position plus 5. The master's handler checks only the
     * prefix and CutDeckWaiting before dealing.
     */
    public void sendCutDeckFeedback(int cutpos) {
        sendMessage(getMaster(), "CUTDECKOK:" + String.valueOf(cutpos));
    }

    /**
     * Sent when an imported deck has fewer or more than 40 cards; the master answers with a plain
     * DECK message.
     */
    public void requestDeck(DBProfile p) {
        sendMessage(p, "REQUESTDECK:");
    }

    /**
     * The master answers by resending all four hands to the requester's seat.
     */
    public void requestHand(DBProfile p) {
        sendMessage(p, "REQUESTHAND:");
    }

    /**
     * "START:<seat>:DECK:<deck>". The receiver requires exactly four parts, so this works only
     * while the deck string has no colon. Nothing is sent when no deck exists.
     */
    void broadcastStart() {
        if (baralho != null)
            broadcastMessage("START:" + String.valueOf(CurrentPlayer)
                    + ":DECK:" + baralho.toSimpleString());
    }

    /**
     * Asks the master to start the countdown to the next game on every device.
     */
    public void sendContinuePlayingAction() { sendMessage(getMaster(), "CONTINUEPLAYING:"); }

    /**
     * Every branch runs only on the master. STARTOK, NEWROUNDOK and CURRENTROUNDOK collect all
     * participants; CUTDECKOK and FLIPOK come from one player and are gated by their waiting
     * flags. HANDOK and SHOWHANDOK count only while their stage flag is open.
     */
    public void handleReceivedFeedback(String participantId, String mensagem) {
        // Only the master handles feedback; each barrier waits for all participants

        // Start OK
        if (mensagem.startsWith("STARTOK:") && isMaster()) {
            this.mDeckReceivedParticipants.add(participantId);

            // Everyone has received the deck
            if (this.mDeckReceivedParticipants.size() == mParticipants.size()) {
                // Cleared after use so the next game's STARTOK count starts empty; resetGameVars
                // clears it too.
                processCutDeck();

                // Reset barrier
                this.mDeckReceivedParticipants.clear();
            }
        }

        // Cut Deck OK
        if (mensagem.startsWith("CUTDECKOK:") && isMaster() && CutDeckWaiting) {
            // The first reply while the cut is open deals. processDealCards clears CutDeckWaiting,
            // so a late timeout or repeated reply does not deal again.
            processDealCards();
        }

        // Flip trump
        if (mensagem.startsWith("FLIPOK:") && isMaster() && FlipTrumpWaiting) {
            // processSetTrump leads to processStartPlay, which clears FlipTrumpWaiting, so a
            // repeated FLIPOK is ignored.
            processSetTrump();
        }

        // HAND OK
        if (mensagem.startsWith("HANDOK:") && isMaster() && HandFeedBackWaiting ) {
            // processDealCards already added the master's own id. With three participants, the
            // second guest HANDOK makes the count 3 and starts the trump stage.
            this.mHandReceivedParticipants.add(participantId);

            // Everyone has received the hands
            if (this.mHandReceivedParticipants.size() == mParticipants.size()) {
                processFlipTrump();

                // Reset barrier
                this.mHandReceivedParticipants.clear();
            }
        }

        // SHOW HAND OK
        if (mensagem.startsWith("SHOWHANDOK:") && isMaster() && ShowHandWaitFeedBack) {
            // processStartPlay already added the master's id; the full count starts the first
            // trick.
            this.mShowHandReceivedParticipants.add(participantId);

            // Everyone is showing the hand
            if (this.mShowHandReceivedParticipants.size() == mParticipants.size()) {
                processNewRound();

                // Reset barrier
                this.mShowHandReceivedParticipants.clear();
            }
        }

        // NEW ROUND OK
        if (mensagem.startsWith("NEWROUNDOK:") && isMaster()) {
            // processNewRound cleared this set and added the master's id. Each guest answers after
            // its pause between tricks, and the full count asks the next seat to play.
            this.mNewRoundReceivedParticipants.add(participantId);

            // Everyone has started the new round
            if (this.mNewRoundReceivedParticipants.size() == mParticipants.size()) {
                processPlayCard();

                // Reset barrier
                this.mNewRoundReceivedParticipants.clear();
            }
        }

        // CURRENT ROUND OK
        if (mensagem.startsWith("CURRENTROUNDOK:") && isMaster()) {
            // processSelectedCard clears this set when the next card lands.
            this.mCurrentRoundReceivedParticipants.add(participantId);

            // Everyone has the current round; the barrier is reset when the next card is played
            if (mCurrentRoundReceivedParticipants.size() == mParticipants.size()) {
                // Next player plays his card
                processNextPlayer();
            }
        }
    }

    /**
     * Resend requests handled by the master. A REQUESTDECK from an unknown id resolves to null,
     * and sendMessage drops the reply. A REQUESTHAND is answered only for a seated human.
     */
    public void handleReceivedRequests(String idSender, String mensagem) {
        // Request deck
        if (mensagem.startsWith("REQUESTDECK:") && isMaster())
            sendDeck(getParticipantFromId(idSender));

        // Request hand
        if (mensagem.startsWith("REQUESTHAND:") && isMaster()) {
            Player p = getPlayerObjFromParticipantID(idSender);
            if (p != null)
                sendHands(p.getParticipant());

        }

        // Request continue
        if (mensagem.startsWith("CONTINUEPLAYING:") && isMaster())
            processContinuePlaying();

    }

    // Online stage actions
    public void handleReceivedActions(String participantId, String mensagem) {
        // Someone kicked from the game
        if (mensagem.startsWith("KICKPLAYER:")) {
            // "KICKPLAYER:<id>" is handled exactly like that participant leaving.
            String[] params = mensagem.split(":");
            if (params.length == 2) {
                handlePlayerLeft(params[1]);
            }
        }

        // Player left room
        if (mensagem.startsWith("LEAVEROOM:")) {
            // The sender of LEAVEROOM is the one removed.
            handlePlayerLeft(participantId);
        }

        // Wait shuffle
        if (mensagem.startsWith("WAITSHUFFLE:")) {
            // Shares the local name so the master's shuffle dialog can show it.
            sendPlayerName();
            String[] params = mensagem.split(":");
            if (params.length == 2) {
                showWaitShuffle(params[1]);
            }
        }

        // Cancel Wait shuffle
        if (mensagem.startsWith("CANCELWAITSHUFFLE:")) {
            cancelWaitShuffle();
        }

        // This is in charge of starting up the game
        if (mensagem.startsWith("START:")) {
            log(TAG, "Starting game because we got a start message.", false);
            // For "START:3:DECK:<deck>" the split gives four parts. The start seat becomes 3, and
            // the last two parts are rejoined into a DECK message for the deck import. A
            // non-numeric seat throws, and handleReceivedMessage catches it.
            String[] params = mensagem.split(":");

            if (params.length == 4) {
                String startplayer = params[1];
                CurrentPlayer = Integer.parseInt(startplayer);
                LastStartPlayer = CurrentPlayer;

                // Import deck
                handleReceivedVariables(participantId, params[2] + ":" + params[3]);

                // With a short deck, the DECK branch has already requested a resend or left the
                // room, so the match is not started here.
                if (baralho.cartas.size() == 40) {
                    startMatch();

                    // Send player names
                    sendPlayerName();
                }
            } else {
                // A malformed START leaves the session.
                log(TAG, "INVALID START COMMAND. GAME ABORTED!", true);
                leaveRoom();
            }

        }

        // Cut deck
        if (mensagem.startsWith("CUTDECK:")) {
            // Opens the cut dialog. The preceding WAITCUTDECK already opened the cut stage here,
            // so the dialog's buttons can act.
            showCutDeck();
        }

        // Wait cut
        if (mensagem.startsWith("WAITCUTDECK:")) {
            sendPlayerName();
            String[] params = mensagem.split(":");
            if (params.length == 2) {
                showWaitCutDeck(params[1]);
            }
        }

        // Cancel Wait cut
        if (mensagem.startsWith("CANCELWAITCUTDECK:")) {
            // Both cancel messages close the cut dialog and its wait.
            cancelWaitCutDeck();
            cancelCutDeck();
        }

        // Cancel cut
        if (mensagem.startsWith("CANCELCUTDECK:")) {
            cancelWaitCutDeck();
            cancelCutDeck();
        }

        // Flip Trump
        if (mensagem.startsWith("FLIPTRUMP:")) {
            // Opens the above/below dialog. WAITFLIPTRUMP, received just before, opened the trump
            // stage here.
            showFlipTrump();
        }

        // Wait flip
        if (mensagem.startsWith("WAITFLIPTRUMP:")) {
            String[] params = mensagem.split(":");
            if (params.length == 2) {
                showWaitFlipTrump(params[1]);
            }
        }

        // Cancel Wait flip
        if (mensagem.startsWith("CANCELWAITFLIPTRUMP:")) {
            // Both cancel messages close the flip dialog and its wait.
            cancelWaitFlipTrump();
            cancelFlipTrump();
        }

        // Cancel flip
        if (mensagem.startsWith("CANCELFLIPTRUMP:")) {
            cancelWaitFlipTrump();
            cancelFlipTrump();
        }

        // Cancel Wait Play Card
        if (mensagem.startsWith("CANCELWAITPLAYCARD:")) {
            String[] params = mensagem.split(":");
            if (params.length == 2) {
                // A seat of 0 clears every countdown; any other value clears only that seat's
                // countdown.
                cancelWaitPlayCard(Integer.parseInt(params[1]));
            }
        }

        // Wait Play Card
        if (mensagem.startsWith("WAITPLAYCARD:")) {
            String[] params = mensagem.split(":");
            if (params.length == 3) {
                // Guests learn whose turn it is only from this message.
                CurrentPlayer = Integer.parseInt(params[1]);

                // A malformed count falls back to 0, which gives the full countdown.
                int timeouts;
                try {
                    timeouts = Integer.parseInt(params[2]);
                } catch (Exception e) {
                    e.printStackTrace();
                    timeouts = 0;
                }
                // Starts the countdown for that seat. When the seat is the local one, card
                // selection opens too.
                showWaitPlayCard(CurrentPlayer, timeouts);

                // Check if the player we wait for is us
                if (CurrentPlayer == getPlayerObjFromParticipantID(mMyId).getId()) {
                    showSelectCard();
                }
            }
        }

        // Set Trump
        if (mensagem.startsWith("SETTRUMP:")) {
            String[] params = mensagem.split(":");
            if (params.length == 2) {
                // Sets the same trump card on every local seat and shows it.
                setTrump(params[1]);
            }
        }

        // Show hand
        if (mensagem.startsWith("SHOWHAND:")) {
            // Draws the local hand, then acknowledges so the master can start the first trick.
            showHand();
            sendShowHandFeedback();
        }

        // New round
        if (mensagem.startsWith("NEWROUND:")) {
            String[] params = mensagem.split(":");

            // Three parts means a finished trick was attached. It is rebuilt against the local
            // seats and trump so createNewRound can store it in rounds.
            if (params.length == 3) {
                Round roundinfo = new Round(trunfo);
                roundinfo.fromSimpleString(this, params[1], params[2], p1, p2, p3, p4);
                createNewRound(roundinfo);
            } else {
                createNewRound(null);
            }
        }

        // Current round
        if (mensagem.startsWith("CURRENTROUND:")) {
            // A card has been played, so local play is closed until the next WAITPLAYCARD for our
            // seat.
            played = true;
            String[] params = mensagem.split(":");
            if (params.length == 3) {
                Round roundinfo = new Round(trunfo);
                roundinfo.fromSimpleString(this, params[1], params[2], p1, p2, p3, p4);

                // Replaces the local trick with the master's copy. updateRounds then removes
                // played cards from the hands and redraws the center.
                CurrentRound = roundinfo;
                updateRounds();

                Sound.play(this, R.raw.click_card2);

                // Lets the master move to the next seat once every device has redrawn.
                sendCurrentRoundFeedback();
            }
        }

        // Play card
        if (mensagem.startsWith("SENDSELECTEDCARD:")) {
            String[] params = mensagem.split(":");

            // Only the master runs this usefully, because only it holds seat hands and the
            // CURRENTROUNDOK barrier.
            if (params.length == 3) {

                String carta = params[1];
                int PlayerID = Integer.parseInt(params[2]);

                // The sender must own the seat it names and still hold cards, so no participant
                // can play for someone else's seat.
                Player p = getPlayerObj(PlayerID);
                // A participant may only play cards for its own seat
                Player sender = getPlayerObjFromParticipantID(participantId);
                if (sender != null && sender == p && p.getId() == PlayerID
                        && p.getCartas() != null && p.getCartas().size() > 0) {
                    Card card = p.getCardfromSimpleString(carta);
                    // Only accept cards that are valid for the current round
                    if (p.isCardValid(card, CurrentRound)){
                        // A seat that plays by itself gets the full countdown again next turn.
                        p.timeouts = 0;
                        processSelectedCard(card, PlayerID);
                    }
                }
            }
        }

        // Game over
        if (mensagem.startsWith("GAMEOVER:"))
            showGameOver(true);

        // Wait continue
        if (mensagem.startsWith("WAITCONTINUE:"))
            showWaitContinue();

        // Start new game
        if (mensagem.startsWith("STARTNEWGAME:"))
            startGame();

    }

    /**
     * Updates state carried in messages: names, the deck and hands.
     */
    public void handleReceivedVariables(String participantId, String mensagem) {
        // Player name
        if (mensagem.startsWith("PLAYERNAME:")) {
            String name = mensagem.replace("PLAYERNAME:", "");

            // Names from participants without a human seat are ignored.
            Player p = getPlayerObjFromParticipantID(participantId);
            if ( p != null ){
                p.setName(name);
                updatePlayerNames();
            }
        }

        // Deck
        if (mensagem.startsWith("DECK:")) {
            String deckmsg = mensagem.replace("DECK:", "");
            baralho = new Deck(this);

            // A fresh Deck is built each time, so a failed import never mixes with an earlier
            // deck.
            baralho.importFromString(deckmsg);

            // Check if properly imported
            if (baralho.cartas.size() != 40) {
                // With three bad decks in a row the count goes 1 and 2, with a resend after each,
                // then 3 leaves the room. A good deck resets the count and acknowledges with
                // STARTOK.
                if (++InvalidDecksCnt < 3) {
                    // Request deck again from the master
                    requestDeck(getMaster());
                } else {
                    log(TAG, "INVALID DECK RECEIVED. GAME ABORTED!", true);
                    leaveRoom();
                }
            } else {
                InvalidDecksCnt = 0;
                sendStartFeedback();
            }
        }

        // HANDS
        if (mensagem.startsWith("HAND:")) {
            String[] params = mensagem.split(":");
            boolean validHand = false;

            // "HAND:<seat>:<cards>" must split into three parts. A parse failure is caught and
            // counted as an invalid hand.
            if (params.length == 3) {
                try {
                    Player p = getPlayerObj(Integer.parseInt(params[1]));

                    if (p != null) {
                        p.importCardsFromString(this, params[2]);

                        // HANDOK goes out only when all four seats hold ten cards, which normally
                        // happens on the fourth HAND message.
                        if (p.getCartas() != null && p.getCartas().size() == 10) {
                            // Are our hands complete?
                            if (p1.getCartas() != null
                                    && p1.getCartas().size() == 10
                                    && p2.getCartas() != null
                                    && p2.getCartas().size() == 10
                                    && p3.getCartas() != null
                                    && p3.getCartas().size() == 10
                                    && p4.getCartas() != null
                                    && p4.getCartas().size() == 10)
                                sendHandFeedback();
                            validHand = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // One bad hand asks for all four hands again, through REQUESTHAND. The third failure
            // in a row leaves the room.
            if (validHand) {
                InvalidHandCnt = 0;
                showCards();
            } else if (++InvalidHandCnt < 3) {
                // Request hand again from the master
                requestHand(getMaster());
            } else {
                log(TAG, "INVALID HAND RECEIVED. GAME ABORTED!", true);
                leaveRoom();
            }
        }
    }

    /**
     * Blank messages are ignored. Every message goes through all four handlers, and each tests
     * prefixes ending in ':', so "HAND:" never matches "HANDOK:" and "NEWROUND:" never matches
     * "NEWROUNDOK:". An exception in one handler is printed, and the later handlers skip that
     * message.
     */
    public void handleReceivedMessage(String participantId, String mensagem) {
        // If we receive an empty message just do nothing
        if (mensagem.trim().equals("")) {
            return;
        }

        try {
            handleReceivedVariables(participantId, mensagem);
            handleReceivedFeedback(participantId, mensagem);
            handleReceivedRequests(participantId, mensagem);
            handleReceivedActions(participantId, mensagem);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Used to send messages to all participants on the gameroom
    public void broadcastMessage(String mensagem) {
        // sendMessage skips the local profile, so a broadcast reaches only the others.
        for (DBProfile p : mParticipants) {
            sendMessage(p, mensagem);
        }
    }

    // Send a message to a participant on the gameroom, never to ourselves
    public void sendMessage(DBProfile rp, String mensagem) {
        // A message is dropped when not signed in, with no session, with a null or local
        // recipient, or once isgameover is set. Both a game-over path and leaving rely on this, so
        // anything that must reach peers at match end is sent before isgameover becomes true.
        if (!isSignedIn()) {
            return;
        }
        if (Firebase.getSession() == null || rp == null || rp.getUid() == null || rp.getUid().equals(mMyId) || isgameover){
            return;
        }

        log(TAG, ">>>>> SENDMSG TO [" + rp.getUid() + "] = " + mensagem, false);
        Firebase.sendMessage(Firebase.getSession().getSessionId(), rp.getUid(), mensagem);
    }

    /**
     * Every incoming message passes through here with the sender's user id.
     */
    @Override
    public void onNewMessage(DBMessage msg)
    {
        String sender = msg.getSender();
        String msgcontent = msg.getContent();

        log(TAG, "<<<<< RECVMSG FROM [" + sender + "] = " + msgcontent, false);
        handleReceivedMessage(sender, msgcontent);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Barriers and game logic
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void processShuffle() {

        // The shuffler is the start seat's partner: a start seat of 4 gives seat 3. A seat without
        // a human participant is shown as "AI".
        Player p = getPlayerObj(getShuffler(CurrentPlayer));

        if (p == null || !p.isHuman() || p.getParticipant() == null || p.getParticipant().getUid() == null)
            processWaitForShuffle("AI");
        else
            processWaitForShuffle(p.getParticipant().getUid());
    }

    public void processWaitForShuffle(String PlayerID) {
        // Same fan-out as the other process* methods. Each human seat gets the stage either
        // locally, when it is this device, or by message; outside multiplayer only the local call
        // runs.
        if (isMultiplayer())
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p != null && p.getParticipant() != null && p.isHuman()
                        && p.getParticipant().getUid() != null)
                    if (p.getParticipant().getUid().equals(mMyId))
                        showWaitShuffle(PlayerID);
                    else
                        sendWaitShuffleActionToPlayer(p.getParticipant(), PlayerID);
            }
        else
            showWaitShuffle(PlayerID);
    }

    /**
     * The cutter comes from getCutter: a start seat of 1 gives seat 4. An AI cutter deals at once.
     * For a human, the wait is announced on every device before CUTDECK goes out, so the cutter's
     * CutDeckWaiting is already true when its dialog opens.
     */
    public void processCutDeck() {

        Player p = getPlayerObj(getCutter(CurrentPlayer));

        if(p!=null) {
            if (isMultiplayer()) {
                if (!p.isHuman() || p.getParticipant() == null) {
                    CutDeckWaiting = false;
                    processDealCards();
                }
                else {

                    // The master is the cutter itself: it opens the wait, which skips its own
                    // dialog, then the cut dialog.
                    if (p.getParticipant().getUid().equals(mMyId)) {
                        processWaitForCutDeck(mMyId);
                        showCutDeck();
                    } else {
                        processWaitForCutDeck(p.getParticipant().getUid());
                        sendCutDeckActionToPlayer(p.getParticipant());
                    }

                }
            } else {
                // Outside multiplayer only seat 1 is asked to cut; any other cutter deals at once.
                if(p==p1){
                    showCutDeck();
                }
                else
                {
                    processDealCards();
                }
            }
        }
    }

    /**
     * Fan-out of the cut wait. Each device starts its own wait thread, and only the master's
     * thread can deal on timeout.
     */
    public void processWaitForCutDeck(String PlayerID) {
        if (isMultiplayer())
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p.getParticipant() != null && p.isHuman())
                    if (p.getParticipant().getUid().equals(mMyId))
                        showWaitCutDeck(PlayerID);
                    else
                        sendWaitCutDeckActionToPlayer(p.getParticipant(), PlayerID);
            }
        else
            showWaitCutDeck(PlayerID);
    }

    /**
     * Dealing clears CutDeckWaiting first, so a timeout or late reply cannot deal twice.
     */
    public void processDealCards() {

        // Deal cards for all participants
        CutDeckWaiting = false;

        // Opens the HANDOK barrier.
        HandFeedBackWaiting = true;
        // The deal works on a copy of the card list, so baralho keeps all 40 cards for later DECK
        // resends. Ten cards go to each seat in seat order 1 to 4.
        Deck gameDeck = new Deck(this);
        gameDeck.cartas = new ArrayList<>();
        gameDeck.cartas.addAll(baralho.cartas);
        for(int i=1; i<=4; i++){
            getPlayerObj(i).setCartas(gameDeck.DealCards(10));
        }

        if (isMultiplayer()) {
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p != null && p.isHuman() && p.getParticipant() != null
                        && p.getParticipant().getUid() != null) {
                    if (p.getParticipant().getUid().equals(mMyId)) {
                        // The master holds its hand already and counts itself in the HANDOK
                        // barrier.
                        mHandReceivedParticipants.add(mMyId);
                        showCards();
                    } else
                        sendHands(p.getParticipant());
                }
            }
        } else {
            showCards();
            // Outside multiplayer no acknowledgements exist, so the trump stage follows at once.
            processFlipTrump();
        }
    }

    /**
     * The chooser is the start seat's partner, from getChooser: a start seat of 3 gives seat 4. An
     * AI chooser sets the trump at once; a human chooser gets the above/below dialog after the
     * wait is announced everywhere.
     */
    public void processFlipTrump() {

        HandFeedBackWaiting = false;

        Player p = getPlayerObj(getChooser(CurrentPlayer));

        if (isMultiplayer()) {
            if (p == null || !p.isHuman() || p.getParticipant() == null
                    || p.getParticipant().getUid() == null) {
                FlipTrumpWaiting = false;
                processSetTrump();
            } else {
                if (p.getParticipant().getUid().equals(mMyId)) {
                    processWaitForFlipTrump(mMyId);
                    showFlipTrump();
                } else {
                    processWaitForFlipTrump(p.getParticipant().getUid());
                    sendFlipTrumpActionToPlayer(p.getParticipant());
                }
            }
        } else {
            if(p==p1)
            {
                processWaitForFlipTrump(mMyId);
                showFlipTrump();
            }else{
                processSetTrump();
            }

        }
    }

    public void processWaitForFlipTrump(String PlayerID) {
        HandFeedBackWaiting = true;
        if (isMultiplayer()) {
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p != null && p.getParticipant() != null && p.isHuman()
                        && p.getParticipant().getUid() != null)
                    if (p.getParticipant().getUid().equals(mMyId))
                        showWaitFlipTrump(PlayerID);
                    else
                        sendWaitFlipTrumpActionToPlayer(p.getParticipant(),
                                PlayerID);
            }
        } else {
            showWaitFlipTrump(PlayerID);
        }
    }

    /**
     * The trump is a random card of the chooser's hand, at a position from 0 to 9, so the hand
     * must hold ten cards. Guests receive it as SETTRUMP. Play then starts without a separate
     * barrier.
     */
    public void processSetTrump() {
        HandFeedBackWaiting = false;
        Player p = getPlayerObj(getChooser(CurrentPlayer));
        int selectedcardpos = new Random().nextInt(10);

        Card selectedcard = p.getCartas().get(selectedcardpos);

        if (isMultiplayer())
            for (int i = 1; i <= 4; i++) {
                Player recipient = getPlayerObj(i);
                if (recipient != null && recipient.isHuman() && recipient.getParticipant() != null
                        && recipient.getParticipant().getUid() != null)
                    if (recipient.getParticipant().getUid().equals(mMyId))
                        setTrump(selectedcard.toSimpleString());
                    else
                        sendSetTrumpActionToPlayer(recipient.getParticipant(),
                                selectedcard.toSimpleString());
            }
        else
            setTrump(selectedcard.toSimpleString());

        processStartPlay();
    }

    /**
     * All four seats get the same trump card, and the trump panel names the chooser, derived again
     * from CurrentPlayer. New center placeholders are added each time this runs.
     */
    public void setTrump(String trump) {
        showTrump();

        Card trumpcard = Card.fromSimpleString(this, trump);

        p1.setTrunfo(trumpcard);
        p2.setTrunfo(trumpcard);
        p3.setTrunfo(trumpcard);
        p4.setTrunfo(trumpcard);
        trunfo = trumpcard;
        ((ImageView) findViewById(R.id.ptrunfocard))
                .setImageResource(Card.getDrawable(this, getFilename(trunfo)));
        ((TextView) findViewById(R.id.ptrunfoplayer))
                .setText(getPlayerObj(getChooser(CurrentPlayer)).getName());
        drawCenterDestinations();
    }

    /**
     * Clearing FlipTrumpWaiting stops the flip timeout from setting the trump again. The
     * SHOWHANDOK barrier opens with the master counted once it has drawn its own hand.
     */
    public void processStartPlay() {
        mShowHandReceivedParticipants.clear();
        FlipTrumpWaiting = false;
        ShowHandWaitFeedBack = true;

        if (isMultiplayer())
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p != null && p.isHuman() && p.getParticipant() != null
                        && p.getParticipant().getUid() != null)
                    if (p.getParticipant().getUid().equals(mMyId)) {
                        mShowHandReceivedParticipants.add(mMyId);
                        showHand();
                    }
                    else
                        sendShowHandActionToPlayer(p.getParticipant());
            }
        else {
            showHand();
            processNewRound();
        }
    }

    // Round Logic
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void processNewRound() {
        // The barrier is cleared before the fan-out, so the master's own id is its first entry.
        // roundinfo is the trick just completed, or null before the first trick.
        mNewRoundReceivedParticipants.clear();
        ShowHandWaitFeedBack = false;
        Round roundinfo = CurrentRound;
        if (isMultiplayer())
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p != null && p.isHuman() && p.getParticipant() != null
                        && p.getParticipant().getUid() != null)
                    if (p.getParticipant().getUid().equals(mMyId)){
                        mNewRoundReceivedParticipants.add(mMyId);
                        createNewRound(roundinfo);
                    }
                    else
                        sendNewRoundActionToPlayer(p.getParticipant(), roundinfo);
            }
        else
        createNewRound(roundinfo);
    }

    /**
     * After ten stored tricks the game ends. A human seat gets a countdown on every device and
     * card selection on the device that owns it; an AI seat plays at once through getCard.
     */
    public void processPlayCard() {

        Player p = getPlayerObj(CurrentPlayer);
        if (rounds.size() < 10 && p != null) {
            if (p.isHuman() && p.getParticipant() != null
                    && p.getParticipant().getUid() != null) {
                processWaitForPlayCard(CurrentPlayer, p.timeouts);
                if (p.getParticipant().getUid().equals(mMyId)) {
                    showSelectCard();
                }
            } else {
                // AI plays for this seat
                processSelectedCard(p.getCard(CurrentRound, 1, rounds), CurrentPlayer);
            }
        } else {
            processGameOver();
        }

    }

    /**
     * Game over is sent only to the other human seats.
     */
    public void processGameOver() {

        // The others are told first: at the match's end our game over screen sets isgameover, and then nothing is sent
        if (isMultiplayer())
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p != null && p.getParticipant() != null && p.isHuman()
                        && p.getParticipant().getUid() != null
                        && !p.getParticipant().getUid().equals(mMyId)) {
                    sendGameOverActionToPlayer(p.getParticipant());
                }

            }
        showGameOver(true);
    }
    /**
     * Fan-out of the play countdown for one seat, with its timeout count.
     */
    public void processWaitForPlayCard(int PlayerID, int timeouts) {
        if (isMultiplayer())
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p != null && p.getParticipant() != null && p.isHuman()
                        && p.getParticipant().getUid() != null)
                    if (p.getParticipant().getUid().equals(mMyId)) {
                        showWaitPlayCard(PlayerID, timeouts);
                    }
                    else
                        sendWaitPlayCardActionToPlayer(p.getParticipant(), PlayerID,  timeouts);
            }
        else
            showWaitPlayCard(PlayerID, timeouts);
    }

    /**
     * A seat of 0 clears every seat's countdown on every device.
     */
    public void processCancelWaitForPlayCard(int PlayerID) {

        if (isMultiplayer())
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p != null && p.isHuman() && p.getParticipant() != null
                        && p.getParticipant().getUid() != null)
                    if (p.getParticipant().getUid().equals(mMyId))
                        cancelWaitPlayCard(PlayerID);
                    else
                        sendCancelWaitPlayCardActionToPlayer(p.getParticipant(),
                                PlayerID);
            }
        else
            cancelWaitPlayCard(PlayerID);

    }

    /**
     * The current-round barrier restarts with each card. The card joins the trick under its seat,
     * the table is redrawn, every countdown is cleared, and guests get the updated trick. Their
     * CURRENTROUNDOK replies lead to processNextPlayer. A null card leaves the room.
     */
    public void processSelectedCard(Card selectedcard, int PlayerID) {
        mCurrentRoundReceivedParticipants.clear();
        if (selectedcard != null) {
            CurrentRound.addCard(selectedcard, getPlayerObj(PlayerID));
            updateRounds();
            processCancelWaitForPlayCard(0);
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p != null && p.isHuman() && p.getParticipant() != null
                        && p.getParticipant().getUid() != null)
                    if (p.getParticipant().getUid().equals(mMyId))
                        mCurrentRoundReceivedParticipants.add(mMyId);
                    else
                        sendCurrentRoundToPlayer(p.getParticipant(), CurrentRound);
            }
        } else {
            leaveRoom();
        }
    }

    /**
     * Trace for the last trick: after the fourth card, rounds still holds 9 tricks, so
     * processNewRound runs. createNewRound then stores the tenth trick, and the next
     * processPlayCard sees 10 tricks and ends the game.
     */
    public void processNextPlayer() {

        if(CurrentRound != null) {
            if (CurrentRound.cards != null) {
                if (CurrentRound.cards.size() < 4) {
                    CurrentPlayer = getNextPlayer(CurrentPlayer);
                    processPlayCard();
                } else {
                    // End round here
                    if (rounds != null) {
                        if (rounds.size() < 10) {
                            processNewRound();
                        }
                    }
                }
            }
        }
    }
    /**
     * Fan-out of the continue countdown; only the master's countdown starts the next game.
     */
    public void processContinuePlaying() {

        if (isMultiplayer())
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p != null && p.isHuman() && p.getParticipant() != null
                        && p.getParticipant().getUid() != null)
                    if (p.getParticipant().getUid().equals(mMyId))
                        showWaitContinue();
                    else
                        sendShowWaitContinueToPlayer(p.getParticipant());
            }
        else
            showWaitContinue();
    }

    /**
     * Fan-out of the next game. Guests reset and wait for START, while the master runs the whole
     * startGame path.
     */
    public void processNewGame() {

        if (isMultiplayer())
            for (int i = 1; i <= 4; i++) {
                Player p = getPlayerObj(i);
                if (p != null && p.isHuman() && p.getParticipant() != null
                        && p.getParticipant().getUid() != null)

                    if (p.getParticipant().getUid().equals(mMyId))
                        startGame();
                    else
                        sendStartNewGameToPlayer(p.getParticipant());
            }
        else
            startGame();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Dialogs
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    // Wait for shuffle
    public void showWaitShuffle(String PlayerID) {
        // dismissAllDialogs closes every dialog and clears every stage flag left from the previous
        // game. The game screen is shown so guests leave the main screen here. Any earlier shuffle
        // countdown is interrupted before a new one starts.
        try {
            // Hide all dialogs
            dismissAllDialogs();
            isingameoverscreen = false;
            isinmainscreen = false;

            WaitShuffleForPlayer = PlayerID;
            if (ShuffleWaitThread != null)
                ShuffleWaitThread.interrupt();

            switchToScreen(R.id.screen_game);
            createShuffleWaitThread();
        } catch (Exception e2) {
            e2.printStackTrace();

        }
    }

    /**
     * ShuffleWaiting is cleared before the interrupt, so the shuffle thread, woken early, skips
     * its START broadcast.
     */
    public void cancelWaitShuffle() {
        try {
            ShuffleWaiting = false;

            if (ShuffleWaitThread != null)
                ShuffleWaitThread.interrupt();
        } catch (Exception e2) {
            e2.printStackTrace();

        }

        try {
            if (WaitShuffleDialog != null && WaitShuffleDialog.isShowing()) {
                WaitShuffleDialog.dismiss();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    // Wait cut deck
    public void showWaitCutDeck(String PlayerID) {
        // The shuffle wait ends when the cut wait begins.
        try {
            cancelWaitShuffle();
            WaitCutDeckForPlayer = PlayerID;

            if (CutDeckWaitThread != null)
                CutDeckWaitThread.interrupt();
            createCutDeckWaitThread();
        } catch (Exception e2) {
            e2.printStackTrace();

        }
    }

    /**
     * CutDeckWaiting is cleared before the interrupt, so the woken cut thread does not deal.
     */
    public void cancelWaitCutDeck() {
        try {
            CutDeckWaiting = false;
            cancelWaitShuffle();
            if (CutDeckWaitThread != null)
                CutDeckWaitThread.interrupt();
        } catch (Exception e2) {
            e2.printStackTrace();

        }

        try {
            if (WaitCutDeckDialog != null && WaitCutDeckDialog.isShowing()) {
                WaitCutDeckDialog.dismiss();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The label follows the seek bar live. Both the Cut button and any dismissal act only while
     * CutDeckWaiting is true. The master deals directly; a guest sends the position plus 5, so a
     * bar at 0 reports 5.
     */
    public void showCutDeck() {
        cancelWaitShuffle();
        AlertDialog.Builder builder;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.seekdialog,
                (ViewGroup) findViewById(R.id.dialog_layout));
        final SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        final TextView seekprog = (TextView) view.findViewById(R.id.seekprogress);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekprog.setText(Integer.toString(seekbar.getProgress()));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekprog.setText(Integer.toString(seekbar.getProgress()));

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                seekprog.setText(Integer.toString(seekbar.getProgress()));

            }
        });
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.CutDeckMsg)
                .setTitle(R.string.CutDeck)
                .setPositiveButton(R.string.Cut,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (CutDeckWaiting) {
                                    if (isMaster()) {
                                        processDealCards();
                                    } else
                                        sendCutDeckFeedback(seekbar.getProgress() + 5);
                                }
                            }
                        });
        builder.setCancelable(true);
        builder.setView(view);
        dialogCutDeck = builder.create();
        // The dialog also dismisses itself after Cut, so a guest can send CUTDECKOK twice. The
        // master ignores the second because processDealCards has cleared its own CutDeckWaiting.
        dialogCutDeck.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (CutDeckWaiting) {
                    if (isMaster()) {
                        processDealCards();
                    } else
                        sendCutDeckFeedback(seekbar.getProgress() + 5);

                }
            }
        });
        dialogCutDeck.show();
    }

    /**
     * Closes the cut dialog along with the shuffle and cut waits.
     */
    public void cancelCutDeck() {
        try {
            cancelWaitShuffle();
            cancelWaitCutDeck();
            if (dialogCutDeck != null)
                dialogCutDeck.dismiss();
        } catch (Exception e2) {
            e2.printStackTrace();

        }
    }

    // Wait flip trump
    public void showWaitFlipTrump(String PlayerID) {
        // The trump wait replaces any remaining shuffle or cut dialog.
        try {
            HandFeedBackWaiting = true;
            cancelCutDeck();
            cancelWaitCutDeck();
            cancelWaitShuffle();
            WaitFlipTrumpForPlayer = PlayerID;

            if (FlipTrumpWaitThread != null)
                FlipTrumpWaitThread.interrupt();
            createFlipTrumpWaitThread();
        } catch (Exception e2) {
            e2.printStackTrace();

        }
    }

    /**
     * FlipTrumpWaiting is cleared before the interrupt, so the woken flip thread does not set the
     * trump.
     */
    public void cancelWaitFlipTrump() {
        try {

            HandFeedBackWaiting = false;
            FlipTrumpWaiting = false;

            cancelCutDeck();

            cancelWaitCutDeck();

            cancelWaitShuffle();

            if (FlipTrumpWaitThread != null)
                FlipTrumpWaitThread.interrupt();
        } catch (Exception e2) {
            e2.printStackTrace();

        }
        try {
            if (WaitFlipTrumpDialog != null && WaitFlipTrumpDialog.isShowing()) {
                WaitFlipTrumpDialog.dismiss();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Above sends FLIPOK 1 and Below sends FLIPOK 0. A dismissal without a button sends 0. On the
     * master, processSetTrump leads to processStartPlay clearing FlipTrumpWaiting, so the
     * dismissal that follows a button does not set the trump twice.
     */
    public void showFlipTrump() {
        HandFeedBackWaiting = false;
        cancelCutDeck();
        cancelWaitCutDeck();
        cancelWaitShuffle();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.TurnTrumpMsg)
                .setTitle(R.string.TurnTrump)
                .setPositiveButton(R.string.Above,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (FlipTrumpWaiting) {
                                    if (isMaster())
                                        processSetTrump();
                                    else
                                        sendFlipFeedback(1);
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.Below,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (FlipTrumpWaiting) {
                                    if (isMaster())
                                        processSetTrump();
                                    else
                                        sendFlipFeedback(0);
                                }
                                dialog.dismiss();
                            }
                        });

        builder.setCancelable(true);
        dialogFlipTrump = builder.create();
        dialogFlipTrump.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (FlipTrumpWaiting) {
                    if (isMaster())
                        processSetTrump();
                    else
                        sendFlipFeedback(0);
                }
            }
        });
        dialogFlipTrump.show();
    }

    /**
     * Closes the flip dialog along with the earlier-stage dialogs.
     */
    public void cancelFlipTrump() {
        try {

            HandFeedBackWaiting = false;

            cancelCutDeck();

            cancelWaitCutDeck();

            cancelWaitShuffle();

            if (dialogFlipTrump != null)
                dialogFlipTrump.dismiss();
        } catch (Exception e2) {
            e2.printStackTrace();

        }
    }

    // Show hand
    public void showHand() {
        HandFeedBackWaiting = false;
        Sound.play(this, R.raw.card_deal);

        // The flip dialogs close before the hand is drawn.
        cancelFlipTrump();
        cancelWaitFlipTrump();
        drawViews();

    }

    /**
     * A worker thread replaces CurrentRound right away, then pauses WAIT_NEWROUND ms unless this
     * is the first trick. The UI step then stores the previous trick when it has four cards, lets
     * the master hand the turn to its winner, acknowledges for guests, and clears the table.
     * Guests therefore acknowledge only after the pause.
     */
    public void createNewRound(final Round oldRound) {

        Thread newroundthr = new Thread() {

            @Override
            public void run() {
                played = true;
                if (rounds == null)
                    rounds = new ArrayList<>();

                // Create a new round to start counting points
                CurrentRound = new Round(trunfo);

                // Pause between rounds
                if (rounds.size() > 0) {
                    try {
                        Thread.sleep(WAIT_NEWROUND);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (oldRound != null) {
                            if (oldRound.cards != null) {
                                // Only a complete trick is stored; the null passed before the
                                // first trick stores nothing.
                                if (oldRound.cards.size() == 4) {
                                    rounds.add(oldRound);

                                    // The winner of the last round plays next
                                    if (isMaster())
                                        CurrentPlayer = oldRound.getWinner();
                                }
                            }
                        }
                        // The master counted itself in processNewRound, so only guests
                        // acknowledge.
                        if (!isMaster())
                            sendNewRoundFeedback();
                        updateRounds();
                    }
                });

            }
        };

        newroundthr.start();
    }

    // Let the player select a card
    public void showSelectCard() {
        // Opens local card selection. Only cards valid for the current trick get the "ok"
        // background.
        played = false;
        enablePlayerCards(true);
        showPlayerAvailableCards(true);
        updatePlayerNames();
    }

    // Wait for play card timeout
    public void showWaitPlayCard(int PlayerID, int timeouts) {
        try {

            cancelFlipTrump();
            cancelWaitFlipTrump();
            // CurrentPlayer follows the seat being waited for, so the timeout's seat check matches
            // it.
            CurrentPlayer = PlayerID;

            if (PlayCardWaitThread != null)
                PlayCardWaitThread.interrupt();
            createPlayCardWaitThread(CurrentPlayer, timeouts);
        } catch (Exception e2) {
            e2.printStackTrace();

        }
    }

    public void showWaitContinue() {
        try {
            // A countdown that is already running is left alone.
            if (!WaitContinueWaiting) {
                dismissAllDialogs();
                if (WaitContinueThread != null)
                    WaitContinueThread.interrupt();
                createWaitContinueThread();
            }
        } catch (Exception e2) {
            e2.printStackTrace();

        }
    }

    public void cancelWaitContinue() {
        try {

            // The flag is cleared first, so the countdown's last step starts no game.
            WaitContinueWaiting = false;

            if (WaitContinueThread != null)
                WaitContinueThread.interrupt();
        } catch (Exception e2) {
            e2.printStackTrace();

        }
        try {
            LinearLayout gameover = (LinearLayout) findViewById(R.id.screen_gameover);
            RelativeLayout countdownView = (RelativeLayout) gameover
                    .findViewById(R.id.beginCountdown);

            if (countdownView != null) {
                countdownView.setVisibility(View.GONE);
            }
        } catch (Exception e2) {
            e2.printStackTrace();

        }
    }

    /**
     * Local cards are disabled whatever seat is given. A seat of 0 hides every seat's countdown;
     * any other value hides only that seat's.
     */
    public void cancelWaitPlayCard(int PlayerID) {
        try {
            PlayCardWaiting = false;
            enablePlayerCards(false);
            showPlayerAvailableCards(false);

            if (PlayCardWaitThread != null)
                PlayCardWaitThread.interrupt();
        } catch (Exception e2) {
            e2.printStackTrace();

        }

        if (PlayerID == 0) {
            try {
                for (int i = 1; i <= 4; i++) {
                    RelativeLayout pview1 = getPlayerWaitView(i);
                    if (pview1 != null) {
                        pview1.clearAnimation();
                        pview1.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            try {
                RelativeLayout pview1 = getPlayerWaitView(PlayerID);
                if (pview1 != null) {
                    pview1.clearAnimation();
                    pview1.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Seats 1 and 2 belong to equipa1. Returns null in multiplayer when the local player has no
     * seat.
     */
    public Team myTeam() {
        if (isMultiplayer()) {
            Player p = getPlayerObjFromParticipantID(mMyId);
            if (p == p1)
                return equipa1;
            else if (p == p2)
                return equipa1;
            else if (p == p3)
                return equipa2;
            else if (p == p4)
                return equipa2;
            else
                return null;
        } else {
            return equipa1;
        }
    }

    /**
     * Mirror of myTeam: seats 1 and 2 face equipa2.
     */
    public Team themTeam() {
        if (isMultiplayer()) {
            Player p = getPlayerObjFromParticipantID(mMyId);
            if (p == p1)
                return equipa2;
            else if (p == p2)
                return equipa2;
            else if (p == p3)
                return equipa1;
            else if (p == p4)
                return equipa1;
            else
                return null;
        } else {
            return equipa2;
        }
    }

    /**
     * youwin is true after a normal game end. False means the others left, and the local team is
     * given the whole match. Trick points are summed into the team scores before anything is
     * compared.
     */
    public void showGameOver(boolean youwin) {
        try {

            LinearLayout gameover = (LinearLayout) findViewById(R.id.screen_gameover);
            cleanMem();
            String gameoverstring, score1, score2;
            Team winners = null;
            // Count points
            CountPoints();

            if (youwin) {
                // Who are the winners?
                if (equipa2.getScore() > equipa1.getScore()) {
                    // The winner's main points depend on the loser: 4 if it took no trick, 2 if it
                    // scored below 30, otherwise 1. With scores of 95 to 25 and three tricks for
                    // the loser, the winner gains 2.
                    if (CountVazas(equipa1) == 0)
                        equipa2.setMainScore(equipa2.getMainScore() + 4, roundspergame);// cartucheira
                    else if (equipa1.getScore() < 30)
                        equipa2.setMainScore(equipa2.getMainScore() + 2, roundspergame); // - de 30 pontos
                    else
                        equipa2.setMainScore(equipa2.getMainScore() + 1, roundspergame); // + de 30 pontos
                    winners = equipa2;
                } else if (equipa2.getScore() < equipa1.getScore()) {
                    if (CountVazas(equipa2) == 0) {
                        equipa1.setMainScore(equipa1.getMainScore() + 4, roundspergame); // cartucheira
                    } else if (equipa2.getScore() < 30) {
                        equipa1.setMainScore(equipa1.getMainScore() + 2, roundspergame); // - de 30 pontos dois pontos
                    } else {
                        equipa1.setMainScore(equipa1.getMainScore() + 1, roundspergame); // +de 30 pontos ganha um ponto
                    }
                    winners = equipa1;
                }
                gamesplayed++;
                // Equal scores leave winners null, and the game counts as a tie with no main
                // point.
                if (winners == null) {
                    // Tie
                    gameoverstring = getString(R.string.Tied);
                    Sound.play(this, R.raw.oh_oh);
                } else if (winners == myTeam()) {
                    Sound.play(this, R.raw.win_game);
                    gameoverstring = getString(R.string.Victory);
                    if(winners.getMainScore() >= roundspergame)
                        PlayServices.getInstance().submitEvent(getEventsClient(), getString(R.string.event_online_game_won), 1);

                } else {
                    Sound.play(this, R.raw.lost_game);
                    gameoverstring = getString(R.string.Defeat);
                    if(winners.getMainScore() >= roundspergame)
                        PlayServices.getInstance().submitEvent(getEventsClient(), getString(R.string.event_online_game_lost), 1);
                }
                // The local score grows by the trick points of the local team.
                myScore += myTeam().getScore();
            } else {
                // They gave up
                Sound.play(this, R.raw.win_game);
                gameoverstring = getString(R.string.theyGiveUp);

                // Reset the other team's score
                themTeam().setScore(0);

                // Our team wins the match
                myTeam().setMainScore(roundspergame, roundspergame);

                // Coming from handlePlayerLeft, isgameover is already true and the win event is
                // recorded; coming from onSessionClosed it is false and no event is sent.
                if(isgameover)
                    PlayServices.getInstance().submitEvent(getEventsClient(), getString(R.string.event_online_game_won), 1);
            }

            // On a normal end, each main point of lead adds 120: a lead of 2 to 1 adds 120.
            if(myTeam().getMainScore() - themTeam().getMainScore() > 0 && youwin){
                myScore += (myTeam().getMainScore() - themTeam().getMainScore()) * 120;
            }

            // Set the score text of the gameover screen
            if (myTeam() == equipa1) {
                score1 = getString(R.string.We) + " : " + Integer.toString(equipa1.getScore());
                score2 = getString(R.string.Them) + " : " + Integer.toString(equipa2.getScore());
            } else {
                score1 = getString(R.string.We) + " : " + Integer.toString(equipa2.getScore());
                score2 = getString(R.string.Them) + " : " + Integer.toString(equipa1.getScore());
            }

            score.invalidate();

            TextView gameover_title = (TextView) gameover.findViewById(R.id.gameoverTitle);
            if (youwin)
                gameover_title.setTextColor(Color.WHITE);
            else
                gameover_title.setTextColor(Color.YELLOW);
            gameover_title.setText(gameoverstring);
            ((TextView) gameover.findViewById(R.id.wePoints)).setText(score1);
            ((TextView) gameover.findViewById(R.id.themPoints)).setText(score2);

            // Update the score view, our team first
            Score score = (Score) findViewById(R.id.score);
            if (myTeam() == equipa1) {
                score.setTeam1(equipa1, "#A69FF5");
                score.setTeam2(equipa2, "#F01620");
            } else {
                score.setTeam1(equipa2, "#F01620");
                score.setTeam2(equipa1, "#A69FF5");
            }
            score.setRounds(roundspergame);
            score.invalidate();

            // Initialize btok button
            Button btok = (Button) gameover.findViewById(R.id.btok);
            Button btScore = (Button) gameover.findViewById(R.id.btScore);
            btScore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showOnlineLeaderboard();
                }
            });
            // The leaderboard button appears only after the match ends.
            btScore.setVisibility(View.INVISIBLE);

            // If no team has won the match yet, continue playing
            if (equipa1.getMainScore() < roundspergame
                    && equipa2.getMainScore() < roundspergame) {
                // With the match still open, either side can ask for the next game: the master
                // starts the countdown, and a guest asks the master.
                btok.setText(R.string.ContinueBtn);
                btok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The master starts the countdown; guests ask the master
                        if (isMaster())
                            processContinuePlaying();
                        else
                            sendContinuePlayingAction();

                    }
                });

            }
            // If match ended, display next button as Exit
            else {
                btScore.setVisibility(View.VISIBLE);

                if(youwin) {
                    PlayServices.getInstance().submitEvent(getEventsClient(), getString(R.string.event_online_game_finished), 1);
                    // A finished match adds 1000 to the local score.
                    myScore += 1000;
                }
                // Setting this at match end stops every later send, which is why processGameOver
                // sends GAMEOVER before showing this screen.
                isgameover = true;
                btok.setText(R.string.Exit);
                btok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Leave the game
                        finish();
                    }
                });
            }

            // Animate score
            if(isQuickGame)
                animateScore(prevScore, myScore);
            else {
                findViewById(R.id.highscore).setVisibility(View.INVISIBLE);
                findViewById(R.id.overall).setVisibility(View.INVISIBLE);
            }
            // The next game's animation starts from this total.
            prevScore = myScore;

            btok.setVisibility(View.VISIBLE);
            mCurScreen = R.id.screen_gameover;
            isinmainscreen = false;
            isingameoverscreen = true;
            switchToScreen(R.id.screen_gameover);
        } catch (Exception e2) {
            e2.printStackTrace();

        }
    }

    /**
     * Counts a text view from prevScore up to newScore, with negatives clamped to 0. After a match
     * it publishes newScore to the online leaderboard and shows the returned overall total. If
     * newScore is below prevScore, the loop does not run and the start value stays.
     */
    public void animateScore(final long prevScore, final long newScore){

        // Animate score from prevScore to newScore
        final LinearLayout highscore = (LinearLayout)findViewById(R.id.highscore);
        final LinearLayout overall = (LinearLayout)findViewById(R.id.overall);
        final ProgressBar loader =(ProgressBar)overall.findViewById(R.id.pbLoadingScore);

        Thread animatescore = new Thread() {

            public void run() {
                long inc = 1;
                final long s;

                Log.d("log", String.valueOf(prevScore) + " - " + String.valueOf(newScore));

                long old = prevScore;
                long news = newScore;
                // Handle negative accountings
                if (old < 0)
                    old = 0;
                if (news < 0)
                    news = 0;

                s = old;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView score = (TextView) highscore.findViewById(R.id.txtScore);
                        if (score != null)
                            score.setText(String.valueOf(s));
                        overall.setVisibility(View.INVISIBLE);
                    }
                });

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }

                // One UI update per step of 1 with a 1 ms sleep. Counting from 0 to 250 posts 251
                // updates and takes at least a quarter second.
                for (long i = old; i <= news; i += inc) {
                    final long c = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView score = (TextView) highscore.findViewById(R.id.txtScore);
                            if (score != null)
                                score.setText(String.valueOf(c));
                        }
                    });

                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView overallscore = (TextView)overall.findViewById(R.id.txtOverall);
                        // isgameover is true only after a match ends, so single games inside a
                        // match are not published.
                        if(isgameover) {
                            overall.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.VISIBLE);
                            overallscore.setVisibility(View.GONE);
                            PlayServices.getInstance().incrementLeaderboard(getLeaderboardClient(),
                                    getEventsClient(),
                                    getString(R.string.leaderboard_online_mode),
                                    getString(R.string.event_online_game_score_published),
                                    newScore, new PlayServices.OnIncrementLeaderboardListener() {
                                        @Override
                                        public void onIncrementLeaderboardComplete(boolean success, long newScoreTotal) {
                                            if (success) {
                                                if (overallscore != null) {
                                                    // "%,d" adds grouping separators: 12345 prints as
                                                    // "12,345" in an English locale.
                                                    overallscore.setText(String.format("%,d", newScoreTotal));
                                                    loader.setVisibility(View.GONE);
                                                    overallscore.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                        } else if(overallscore != null)
                            overall.setVisibility(View.INVISIBLE);
                    }
                });

            }
        };

        animatescore.start();

    }
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Card layout methods
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    public RelativeLayout.LayoutParams getPlayerCardDestinationLayout(int PlayerID) {
        // Slot width is a sixth of the screen width in dp, turned into pixels. A 360 dp screen
        // gives 60 dp, which is 180 px at 480 dpi. The slot sits on the side of the center anchor
        // that matches the seat's screen side.
        int midrowwidth = (int) (ScreenSize() / 6);
        RelativeLayout.LayoutParams rv = new RelativeLayout.LayoutParams(getPixels(midrowwidth),RelativeLayout.LayoutParams.WRAP_CONTENT);

        switch (getPlayerPosition(PlayerID)) {
            case BELOW:// below
                rv.addRule(RelativeLayout.BELOW, R.id.vertcenteranchor);
                rv.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                break;
            case TOP:// above
                rv.addRule(RelativeLayout.ABOVE, R.id.vertcenteranchor);
                rv.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                break;
            case LEFT:// left
                rv.addRule(RelativeLayout.LEFT_OF, R.id.vertcenteranchor);
                rv.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                break;
            case RIGHT:// right
                rv.addRule(RelativeLayout.RIGHT_OF, R.id.vertcenteranchor);
                rv.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                break;
        }
        return rv;
    }

    public RelativeLayout.LayoutParams getPlayerCardOriginLayout(int PlayerID) {

        // Takes its size from p1dest, so drawCenterDestinations must have run first.
        RelativeLayout.LayoutParams rv = new RelativeLayout.LayoutParams(p1dest.getWidth(), p1dest.getHeight());

        switch (getPlayerPosition(PlayerID)) {
            case BELOW:// below
                break;
            case LEFT:
                rv.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rv.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                break;
            case TOP:
                rv.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                rv.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                break;
            case RIGHT:
                rv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                rv.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                break;
        }
        return rv;
    }

    /**
     * Maps a seat to the countdown panel on its screen side; each side has its own panel, spinner
     * image and timer text.
     */
    public RelativeLayout getPlayerWaitView(int PlayerID) {
        switch (getPlayerPosition(PlayerID)) {
            case BELOW:// below
                return (RelativeLayout) mainview.findViewById(R.id.bCountdown);
            case LEFT:// left
                return (RelativeLayout) mainview.findViewById(R.id.lCountdown);
            case TOP:// above
                return (RelativeLayout) mainview.findViewById(R.id.tCountdown);
            case RIGHT:// right
                return (RelativeLayout) mainview.findViewById(R.id.rCountdown);

        }
        return null;
    }

    public ImageView getPlayerWaitImage(int PlayerID) {
        switch (getPlayerPosition(PlayerID)) {
            case BELOW:// below
                return (ImageView) mainview.findViewById(R.id.brotateimg);
            case LEFT:// left
                return (ImageView) mainview.findViewById(R.id.lrotateimg);
            case TOP:// above
                return (ImageView) mainview.findViewById(R.id.trotateimg);
            case RIGHT:// right
                return (ImageView) mainview.findViewById(R.id.rrotateimg);
        }
        return null;
    }

    public TextView getPlayerWaitTimer(int PlayerID) {
        switch (getPlayerPosition(PlayerID)) {
            case BELOW:// below
                return (TextView) mainview.findViewById(R.id.bcountdown);
            case LEFT:// left
                return (TextView) mainview.findViewById(R.id.lcountdown);
            case TOP:// above
                return (TextView) mainview.findViewById(R.id.tcountdown);
            case RIGHT:// right
                return (TextView) mainview.findViewById(R.id.rcountdown);
        }
        return null;
    }

    // Draw the card destinations in the center of the table
    public void drawCenterDestinations() {
        // New placeholders are created and added to mainview on each call.
        p1dest = new ImageView(this);
        p1dest.setLayoutParams(getPlayerCardDestinationLayout(1));

        p2dest = new ImageView(this);
        p2dest.setLayoutParams(getPlayerCardDestinationLayout(2));

        p3dest = new ImageView(this);
        p3dest.setLayoutParams(getPlayerCardDestinationLayout(3));

        p4dest = new ImageView(this);
        p4dest.setLayoutParams(getPlayerCardDestinationLayout(4));

        p1dest.setImageResource(R.drawable.dest);
        p1dest.setClickable(false);
        p1dest.setScaleType(ImageView.ScaleType.FIT_CENTER);
        p1dest.setAdjustViewBounds(true);

        mainview.addView(p1dest);

        p2dest.setImageResource(R.drawable.dest);
        p2dest.setClickable(false);
        p2dest.setScaleType(ImageView.ScaleType.FIT_CENTER);
        p2dest.setAdjustViewBounds(true);

        mainview.addView(p2dest);

        p3dest.setImageResource(R.drawable.dest);
        p3dest.setClickable(false);
        p3dest.setScaleType(ImageView.ScaleType.FIT_CENTER);
        p3dest.setAdjustViewBounds(true);

        mainview.addView(p3dest);

        p4dest.setImageResource(R.drawable.dest);
        p4dest.setClickable(false);
        p4dest.setScaleType(ImageView.ScaleType.FIT_CENTER);
        p4dest.setAdjustViewBounds(true);

        mainview.addView(p4dest);

    }

    /**
     * Turns clicks on or off for every card in both hand rows.
     */
    public void enablePlayerCards(boolean enable) {
        final LinearLayout cardrow = (LinearLayout) findViewById(R.id.playercardrow1);
        final LinearLayout cardrow2 = (LinearLayout) findViewById(R.id.playercardrow2);
        if (cardrow != null && cardrow2 != null) {
            for (int i = 0; i < cardrow.getChildCount(); i++) {
                cardrow.getChildAt(i).setClickable(enable);
            }
            for (int i = 0; i < cardrow2.getChildCount(); i++) {
                cardrow2.getChildAt(i).setClickable(enable);
            }
        }
    }

    /**
     * With enable false every card looks unavailable. Otherwise each card's background shows
     * whether it is valid for the current trick.
     */
    @SuppressWarnings("unchecked")
    public void showPlayerAvailableCards(boolean enable) {
        Player p = getPlayerObjFromParticipantID(mMyId);

        if (p != null && p.getCartas() != null) {
            for (Card c : p.getCartas()) {
                if (!enable)
                    c.setBackgroundResource(R.drawable.card_nok);
                else if (p.isCardValid(c, CurrentRound))
                    c.setBackgroundResource(R.drawable.card_ok);
                else
                    c.setBackgroundResource(R.drawable.card_nok);
            }
        }

    }

    /**
     * The card is looked up in the seat's current hand, and nothing happens when the lookup
     * returns null. For another seat, the last back-card view is removed, since only the count
     * shows. For the local seat, the card view is swapped in place for a blank one, so the
     * remaining cards keep their positions. The card then leaves the seat's hand list.
     */
    public void removePlayerCard(String carta, int PlayerID) {
        ViewGroup layout;
        Player p = getPlayerObj(PlayerID);
        Card c = p.getCardfromSimpleString(carta);
        Player myplayer = getPlayerObjFromParticipantID(mMyId);

        if (c != null && myplayer != null) {
            if (myplayer.getId() != PlayerID
                    && (layout = getPlayerLayout(PlayerID)) != null
                    && layout.getChildCount() > 0) {
                layout.removeViewAt(layout.getChildCount() - 1);
            } else if (myplayer.getId() == PlayerID ) {
                // Replace our played card with a blank card
                if (c.getParent() != null) {
                    int index = ((ViewGroup) c.getParent()).indexOfChild(c);
                    ImageView iv = new ImageView(this);
                    iv.setImageResource(R.drawable.blank);
                    iv.setBackgroundResource(R.drawable.card_nok);
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iv.setAdjustViewBounds(true);

                    ((ViewGroup) c.getParent()).addView(iv, index);
                    ((ViewGroup) c.getParent()).removeView(c);
                }
            }
            p.getCartas().remove(c);
        }
    }

    // Get views from a viewgroup with the specified tag
    private static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        // Depth-first search: the matching descendants of a child group are added before the group
        // itself, and the root is never tested.
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }

        }
        return views;
    }

    /**
     * Replays every card of the current and stored tricks through removePlayerCard. It then
     * removes all views tagged "RoundCard" from the table and re-adds the current trick's cards at
     * their seats' slots. A new, empty trick therefore clears the previous one from the table.
     */
    @SuppressWarnings("unchecked")
    public void updateRounds() {
        // Remove cards from current players
        if (CurrentRound != null && CurrentRound.cards != null)
            for (int i = 0; i < CurrentRound.cards.size(); i++) {
                removePlayerCard(CurrentRound.cards.get(i).toSimpleString(),
                        CurrentRound.players.get(i).getId());
            }

        // Remove cards from current rounds
        if (rounds != null)
            for (Round r : rounds) {
                if (r != null) {
                    for (int i = 0; i < r.cards.size(); i++) {
                        removePlayerCard(r.cards.get(i).toSimpleString(),
                                r.players.get(i).getId());
                    }
                }
            }

        ArrayList<View> rcviews = getViewsByTag(mainview, "RoundCard");
        for (View view : rcviews)
            if (mainview != null && view != null)
                mainview.removeView(view);

        // Add to the view
        for (int i = 0; i < CurrentRound.cards.size(); i++) {
            Card cView = CurrentRound.cards.get(i);
            // A card view that still has a parent is skipped, since a view can be added to only
            // one parent.
            if (cView.getParent() == null) {
                cView.loadImage();
                cView.setLayoutParams(getPlayerCardDestinationLayout(CurrentRound.players.get(i).getId()));
                cView.setBackgroundResource(R.drawable.card_nok);
                cView.setClickable(false);
                cView.setTag("RoundCard");
                mainview.addView(cView);
            }
        }
    }

    /**
     * Places each seat relative to the local one: the local seat is BELOW, and the partner, from
     * getChooser, is TOP. The play order 1, 4, 2, 3 runs counterclockwise on every device. For
     * seat 1, seat 4 is RIGHT and seat 3 is LEFT. Without a local seat every id maps to BELOW.
     */
    public int getPlayerPosition(int id) {
        int ret = BELOW;
        try {
            if (getPlayerObjFromParticipantID(mMyId) != null) {
                switch (getPlayerObjFromParticipantID(mMyId).getId()) {
                    case 1:
                        switch (id) {
                            case 4:
                                ret = RIGHT;
                                break;
                            case 3:
                                ret = LEFT;
                                break;
                            case 2:
                                ret = TOP;
                                break;
                            case 1:
                                ret = BELOW;
                                break;
                        }
                        break;
                    case 2:
                        switch (id) {
                            case 4:
                                ret = LEFT;
                                break;
                            case 3:
                                ret = RIGHT;
                                break;
                            case 2:
                                ret = BELOW;
                                break;
                            case 1:
                                ret = TOP;
                                break;
                        }
                        break;
                    case 3:
                        switch (id) {
                            case 4:
                                ret = TOP;
                                break;
                            case 3:
                                ret = BELOW;
                                break;
                            case 2:
                                ret = LEFT;
                                break;
                            case 1:
                                ret = RIGHT;
                                break;
                        }
                        break;
                    case 4:
                        switch (id) {
                            case 4:
                                ret = BELOW;
                                break;
                            case 3:
                                ret = TOP;
                                break;
                            case 2:
                                ret = RIGHT;
                                break;
                            case 1:
                                ret = LEFT;
                                break;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same seat-to-side mapping as getPlayerPosition, returning each side's hand view; the local
     * hand is player1view.
     */
    public ViewGroup getPlayerLayout(int id) {

        switch (getPlayerObjFromParticipantID(mMyId).getId()) {
            case 1:
                switch (id) {
                    case 4:
                        return (ViewGroup) findViewById(R.id.playerrightview);
                    case 3:
                        return (ViewGroup) findViewById(R.id.playerleftview);
                    case 2:
                        return (ViewGroup) findViewById(R.id.playertopview);
                    case 1:
                        return (ViewGroup) findViewById(R.id.player1view);
                }
                break;
            case 2:
                switch (id) {
                    case 4:
                        return (ViewGroup) findViewById(R.id.playerleftview);
                    case 3:
                        return (ViewGroup) findViewById(R.id.playerrightview);
                    case 2:
                        return (ViewGroup) findViewById(R.id.player1view);
                    case 1:
                        return (ViewGroup) findViewById(R.id.playertopview);
                }
                break;
            case 3:
                switch (id) {
                    case 4:
                        return (ViewGroup) findViewById(R.id.playertopview);
                    case 3:
                        return (ViewGroup) findViewById(R.id.player1view);
                    case 2:
                        return (ViewGroup) findViewById(R.id.playerleftview);
                    case 1:
                        return (ViewGroup) findViewById(R.id.playerrightview);
                }
                break;
            case 4:
                switch (id) {
                    case 4:
                        return (ViewGroup) findViewById(R.id.player1view);
                    case 3:
                        return (ViewGroup) findViewById(R.id.playertopview);
                    case 2:
                        return (ViewGroup) findViewById(R.id.playerrightview);
                    case 1:
                        return (ViewGroup) findViewById(R.id.playerleftview);
                }
                break;
        }
        return null;
    }

    /**
     * Same mapping for the name and info panels; returns null when the local player has no seat.
     */
    public RelativeLayout getPlayerInfoLayout(int id) {
        Player p = getPlayerObjFromParticipantID(mMyId);
        if (p != null) {
            switch (p.getId()) {
                case 1:
                    switch (id) {
                        case 4:
                            return (RelativeLayout) findViewById(R.id.playerrightinfo);
                        case 3:
                            return (RelativeLayout) findViewById(R.id.playerleftinfo);
                        case 2:
                            return (RelativeLayout) findViewById(R.id.playertopinfo);
                        case 1:
                            return (RelativeLayout) findViewById(R.id.playerbotinfo);
                    }
                    break;
                case 2:
                    switch (id) {
                        case 4:
                            return (RelativeLayout) findViewById(R.id.playerleftinfo);
                        case 3:
                            return (RelativeLayout) findViewById(R.id.playerrightinfo);
                        case 2:
                            return (RelativeLayout) findViewById(R.id.playerbotinfo);
                        case 1:
                            return (RelativeLayout) findViewById(R.id.playertopinfo);
                    }
                    break;
                case 3:
                    switch (id) {
                        case 4:
                            return (RelativeLayout) findViewById(R.id.playertopinfo);
                        case 3:
                            return (RelativeLayout) findViewById(R.id.playerbotinfo);
                        case 2:
                            return (RelativeLayout) findViewById(R.id.playerleftinfo);
                        case 1:
                            return (RelativeLayout) findViewById(R.id.playerrightinfo);
                    }
                    break;
                case 4:
                    switch (id) {
                        case 4:
                            return (RelativeLayout) findViewById(R.id.playerbotinfo);
                        case 3:
                            return (RelativeLayout) findViewById(R.id.playertopinfo);
                        case 2:
                            return (RelativeLayout) findViewById(R.id.playerrightinfo);
                        case 1:
                            return (RelativeLayout) findViewById(R.id.playerleftinfo);
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * Same mapping for the name labels.
     */
    public TextView getPlayerNameView(int id) {
        Player p = getPlayerObjFromParticipantID(mMyId);
        if (p != null) {
            switch (p.getId()) {
                case 1:
                    switch (id) {
                        case 4:
                            return (TextView) mainview.findViewById(R.id.prightname);
                        case 3:
                            return (TextView) mainview.findViewById(R.id.pleftname);
                        case 2:
                            return (TextView) mainview.findViewById(R.id.ptopname);
                        case 1:
                            return (TextView) mainview.findViewById(R.id.pbotname);
                    }
                    break;
                case 2:
                    switch (id) {
                        case 4:
                            return (TextView) mainview.findViewById(R.id.pleftname);
                        case 3:
                            return (TextView) mainview.findViewById(R.id.prightname);
                        case 2:
                            return (TextView) mainview.findViewById(R.id.pbotname);
                        case 1:
                            return (TextView) mainview.findViewById(R.id.ptopname);
                    }
                    break;
                case 3:
                    switch (id) {
                        case 4:
                            return (TextView) mainview.findViewById(R.id.ptopname);
                        case 3:
                            return (TextView) mainview.findViewById(R.id.pbotname);
                        case 2:
                            return (TextView) mainview.findViewById(R.id.pleftname);
                        case 1:
                            return (TextView) mainview.findViewById(R.id.prightname);
                    }
                    break;
                case 4:
                    switch (id) {
                        case 4:
                            return (TextView) mainview.findViewById(R.id.pbotname);
                        case 3:
                            return (TextView) mainview.findViewById(R.id.ptopname);
                        case 2:
                            return (TextView) mainview.findViewById(R.id.prightname);
                        case 1:
                            return (TextView) mainview.findViewById(R.id.pleftname);
                    }
                    break;
            }
        }
        return null;
    }

    // Hide the players' hands
    public void hideCards() {
        // Hides all four hand views; the hand contents are kept.
        RelativeLayout playerleftviewrel = (RelativeLayout) mainview
                .findViewById(R.id.playerleftview);
        RelativeLayout playerrightviewrel = (RelativeLayout) mainview
                .findViewById(R.id.playerrightview);
        RelativeLayout playertopviewrel = (RelativeLayout) mainview
                .findViewById(R.id.playertopview);
        LinearLayout player1viewrel = (LinearLayout) mainview
                .findViewById(R.id.player1view);
        if (playerleftviewrel != null)
            playerleftviewrel.setVisibility(View.INVISIBLE);
        if (playerrightviewrel != null)
            playerrightviewrel.setVisibility(View.INVISIBLE);
        if (playertopviewrel != null)
            playertopviewrel.setVisibility(View.INVISIBLE);
        if (player1viewrel != null)
            player1viewrel.setVisibility(View.INVISIBLE);
        mainview.invalidate();
    }

    // Show the players' hands
    public void showCards() {
        RelativeLayout playerleftviewrel = (RelativeLayout) mainview
                .findViewById(R.id.playerleftview);
        RelativeLayout playerrightviewrel = (RelativeLayout) mainview
                .findViewById(R.id.playerrightview);
        RelativeLayout playertopviewrel = (RelativeLayout) mainview
                .findViewById(R.id.playertopview);
        LinearLayout player1viewrel = (LinearLayout) mainview
                .findViewById(R.id.player1view);
        if (playerleftviewrel != null)
            playerleftviewrel.setVisibility(View.VISIBLE);
        if (playerrightviewrel != null)
            playerrightviewrel.setVisibility(View.VISIBLE);
        if (playertopviewrel != null)
            playertopviewrel.setVisibility(View.VISIBLE);
        if (player1viewrel != null)
            player1viewrel.setVisibility(View.VISIBLE);
        mainview.invalidate();
    }

    // Hide the trump view
    public void hideTrump() {
        RelativeLayout trunfoviewrel = (RelativeLayout) mainview
                .findViewById(R.id.trunfoview);
        if (trunfoviewrel != null)
            trunfoviewrel.setVisibility(View.INVISIBLE);
        mainview.invalidate();
    }

    // Show the trump view
    public void showTrump() {
        RelativeLayout trunfoviewrel = (RelativeLayout) mainview
                .findViewById(R.id.trunfoview);
        if (trunfoviewrel != null)
            trunfoviewrel.setVisibility(View.VISIBLE);
        mainview.invalidate();
    }

    /**
     * Writes every seat's name to its side. Seats 1 and 2 get the blue team panel and seats 3 and
     * 4 the red one, matching equipa1 and equipa2.
     */
    public void updatePlayerNames() {
        TextView p1Name = getPlayerNameView(1);
        TextView p2Name = getPlayerNameView(2);
        TextView p3Name = getPlayerNameView(3);
        TextView p4Name = getPlayerNameView(4);
        if (p1Name != null)
            p1Name.setText(p1.getName());
        if (p2Name != null)
            p2Name.setText(p2.getName());
        if (p3Name != null)
            p3Name.setText(p3.getName());
        if (p4Name != null)
            p4Name.setText(p4.getName());

        RelativeLayout p1Info = getPlayerInfoLayout(1);
        RelativeLayout p2Info = getPlayerInfoLayout(2);
        RelativeLayout p3Info = getPlayerInfoLayout(3);
        RelativeLayout p4Info = getPlayerInfoLayout(4);

        if (p1Info != null) {
            p1Info.setBackgroundResource(R.drawable.teamblue_inactive);
            p1Info.setVisibility(View.VISIBLE);
        }
        if (p2Info != null) {
            p2Info.setBackgroundResource(R.drawable.teamblue_inactive);
            p2Info.setVisibility(View.VISIBLE);
        }
        if (p3Info != null) {
            p3Info.setBackgroundResource(R.drawable.teamred_inactive);
            p3Info.setVisibility(View.VISIBLE);
        }
        if (p4Info != null) {
            p4Info.setBackgroundResource(R.drawable.teamred_inactive);
            p4Info.setVisibility(View.VISIBLE);
        }

    }

    // Draw score and our hand
    public void drawViews() {

        // A new ad request is loaded each time the hand is drawn; a failure is printed and
        // ignored.
        AdView adview = (AdView) findViewById(R.id.adView);
        try {
            adview.loadAd(new AdRequest.Builder().build());
        }catch(Exception e){e.printStackTrace();}

        final Player me = getPlayerObjFromParticipantID(mMyId);

        // Update player names
        updatePlayerNames();
        // Re-add the score view
        if (score.getParent() != null)
            ((RelativeLayout) score.getParent()).removeView(score);
        // The score view is detached from any earlier parent first, since a view can have only one
        // parent.
        mainview.addView(score);
        score.invalidate();

        final LinearLayout cardrow = (LinearLayout) findViewById(R.id.playercardrow1);
        final LinearLayout cardrow2 = (LinearLayout) findViewById(R.id.playercardrow2);
        cardrow.removeAllViews();
        cardrow2.removeAllViews();

        // The local hand is drawn as two rows of five, with view ids 1 to 10. Cards start
        // unclickable until showSelectCard enables them.
        for (int i = 0; i < 10; i++) {
            Card c = me.getCartas().get(i);
            c.loadImage();
            if (c != null) {
                c.setId(i + 1);
                if (i < 5)
                    cardrow.addView(c);
                else
                    cardrow2.addView(c);

                c.setClickable(false);
                c.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // A tap counts only on the local seat's turn, before a card has been
                            // played this turn, and after the trump is known. An invalid card
                            // plays a sound and keeps selection open.
                            if (CurrentPlayer == me.getId() && !played
                                    && trunfo != null) {

                                Card clickedCard = (Card) v;

                                if (me.isCardValid(clickedCard, CurrentRound)) {
                                    // Disable player cards so no other card is played
                                    enablePlayerCards(false);
                                    showPlayerAvailableCards(false);

                                    // Play the card
                                    played = true;
                                    me.timeouts = 0;
                                    // The master applies the card itself; a guest sends it and
                                    // waits for the master's CURRENTROUND.
                                    if (isMaster())
                                        processSelectedCard(clickedCard,
                                                CurrentPlayer);
                                    else
                                        sendSelectedCard(clickedCard, me.getId());
                                } else {
                                    Sound.play(GameOnline.this, R.raw.invalid_card);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Main Activity methods
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    void switchToScreen(int screenId) {
        // Make the requested screen visible; hide all others.
        for (int id : SCREENS) {
            // Records the screen so reloadTheme and the back key know which screen is visible,
            // then repaints.
            findViewById(id).setVisibility(screenId == id ? View.VISIBLE : View.GONE);
        }
        mCurScreen = screenId;
        reloadTheme(true);
    }
    /**
     * Clears the running match's score totals and flags, and shows the main buttons.
     */
    void switchToMainScreen() {
        // Stop all dialogs and reset the scoring variables

        dismissAllDialogs();

        // Clear scoring variables
        team1MainScore = 0;
        team2MainScore = 0;
        prevScore = 0;
        myScore = 0;

        isinmainscreen = true;
        isingameoverscreen = false;
        isQuickGame = false;

        hideMainWait();
        switchToScreen(R.id.screen_main);
    }

    /**
     * Swaps the main buttons for a spinner and message. The pivot is half the image size, so it
     * spins about its center once laid out.
     */
    public void showMainWait(int msg){
        RelativeLayout mainview = (RelativeLayout) findViewById(R.id.screen_main);
        RelativeLayout mainbuttons = (RelativeLayout)mainview.findViewById(R.id.mainButtons);
        RelativeLayout mainwait = (RelativeLayout)mainview.findViewById(R.id.mainWait);
        TextView textholder = (TextView)mainview.findViewById(R.id.waittext);

        if(mainbuttons != null && mainwait != null && textholder != null){
            mainbuttons.setVisibility(View.INVISIBLE);
            mainwait.setVisibility(View.VISIBLE);

            ImageView load = (ImageView)mainwait.findViewById(R.id.waitrotate);
            Animation rotate = new RotateAnimation(0, 359, load.getWidth() / 2, load.getHeight() / 2);
            rotate.setDuration(1000);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setFillAfter(false);
            load.startAnimation(rotate);

            textholder.setText(getString(msg));

            // Show the invite code of a private session
            LinearLayout inviteLayout = (LinearLayout)mainwait.findViewById(R.id.inviteCodeContainer);
            TextView invitecode = (TextView)inviteLayout.findViewById(R.id.txtInviteCode);
            DBSession session = Firebase.getSession();
            // The invite code appears only for a session with a non-empty access code whose status
            // is "open_private_5".
            if(session == null || session.getAccessCode() == null || session.getAccessCode().isEmpty() || !session.getStatus().equals("open_private_5")){
                inviteLayout.setVisibility(View.GONE);
            } else {
                invitecode.setText(Firebase.getSession().getAccessCode());
                inviteLayout.setVisibility(View.VISIBLE);
            }

        }
    }
    /**
     * Brings back the main buttons and stops the spinner.
     */
    public void hideMainWait(){
        RelativeLayout mainview = (RelativeLayout) findViewById(R.id.screen_main);
        RelativeLayout mainbuttons = (RelativeLayout)mainview.findViewById(R.id.mainButtons);
        RelativeLayout mainwait = (RelativeLayout)mainview.findViewById(R.id.mainWait);

        if(mainbuttons != null && mainwait != null){
            mainbuttons.setVisibility(View.VISIBLE);
            mainwait.setVisibility(View.INVISIBLE);
            ImageView load = (ImageView)mainwait.findViewById(R.id.waitrotate);
            load.clearAnimation();
        }
    }
    // Dismiss all open dialogs and stop all waits
    public void dismissAllDialogs() {
        // Cancels every wait and dialog and clears all stage flags. The cancel calls also clear
        // the flags before interrupting each thread, so no woken thread advances the flow.
        cancelWaitShuffle();
        cancelWaitCutDeck();
        cancelCutDeck();
        cancelWaitFlipTrump();
        cancelFlipTrump();
        cancelWaitPlayCard(0);
        cancelWaitContinue();
        hideMainWait();
        ShuffleWaiting = false;
        CutDeckWaiting = false;
        FlipTrumpWaiting = false;
        WaitContinueWaiting = false;
    }

    // Wait for the deck to be cut; the master deals on timeout
    public void createCutDeckWaitThread() {

        // Opens a "waiting for" dialog unless the cutter is this device. It then sleeps
        // REQUEST_TIMEOUT_ACTIONS seconds, and if the master's cut is still open, deals without
        // the cut. An interrupt only cuts the sleep short; the flag check decides what follows.
        CutDeckWaitThread = new Thread() {
            @Override
            public void run() {

                try {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                // Show cut deck progress dialog
                                log(TAG, "Starting wait cut deck thread...", false);

                                // The cutter sees its own cut dialog instead of a wait dialog.
                                if (!WaitCutDeckForPlayer.equals(mMyId)) {
                                    WaitCutDeckDialog = new ProgressDialog(GameOnline.this);
                                    WaitCutDeckDialog.setTitle(R.string.CutDeck);

                                    String playerName = getString(R.string.WaitingForAI);
                                    try {
                                        // The named player is shown when the id belongs to a
                                        // participant; otherwise the AI label stays.
                                        if(getParticipantFromId(WaitCutDeckForPlayer) != null)
                                            playerName = getPlayerObjFromParticipantID(WaitCutDeckForPlayer).getName();
                                    } catch(Exception e){e.printStackTrace();}
                                    WaitCutDeckDialog.setMessage(getResources().getString(R.string.WaitingFor) + " " + playerName + "...");
                                    WaitCutDeckDialog.setCancelable(true);
                                    WaitCutDeckDialog.setIndeterminate(true);
                                    WaitCutDeckDialog.show();
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                try {

                    Thread.sleep(REQUEST_TIMEOUT_ACTIONS * 1000);
                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                if (isMaster() && CutDeckWaiting) {

                    // Time out, move to next stage
                    log(TAG, "CUTDECK TIMEOUT, MOVING TO FLIP TRUMP STAGE", false);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            processDealCards();
                        }
                    });
                }
            }

        };

        CutDeckWaitThread.start();
        // The flag is set on the calling UI thread right after start, so the woken thread's check
        // sees it unless a cancel cleared it.
        CutDeckWaiting = true;
    }

    // Wait for the trump to be flipped; the master sets it on timeout
    public void createFlipTrumpWaitThread() {

        // Same pattern as the cut wait. On timeout the master sets the trump itself.
        FlipTrumpWaitThread = new Thread() {
            @Override
            public void run() {

                try {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                // Show flip trump progress dialog
                                log(TAG, "Starting wait flip trump thread...", false);

                                // The chooser sees its own flip dialog instead of a wait dialog.
                                if (!WaitFlipTrumpForPlayer.equals(mMyId)) {
                                    WaitFlipTrumpDialog = new ProgressDialog(GameOnline.this);
                                    WaitFlipTrumpDialog.setTitle(R.string.TurnTrump);

                                    String playerName = getString(R.string.WaitingForAI);
                                    try {
                                        if(getParticipantFromId(WaitFlipTrumpForPlayer) != null)
                                            playerName = getPlayerObjFromParticipantID(WaitFlipTrumpForPlayer).getName();
                                    } catch(Exception e){e.printStackTrace();}

                                    WaitFlipTrumpDialog.setMessage(getResources().getString(R.string.WaitingFor) + " " + playerName + "...");
                                    WaitFlipTrumpDialog.setCancelable(true);
                                    WaitFlipTrumpDialog.setIndeterminate(true);
                                    WaitFlipTrumpDialog.show();
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                try {

                    Thread.sleep(REQUEST_TIMEOUT_ACTIONS * 1000);
                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                if (isMaster() && FlipTrumpWaiting) {

                    // Time out, move to next stage
                    log(TAG, "FLIP TRUMP TIMEOUT, MOVING TO STARTING PLAYING", false);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            processSetTrump();
                        }
                    });
                }
            }

        };

        FlipTrumpWaitThread.start();
        // Set after start on the calling thread, like CutDeckWaiting.
        FlipTrumpWaiting = true;
    }

    // Show the shuffle; when it ends the master starts the game
    public void createShuffleWaitThread() {

        // Plays the shuffle sound and shows a "waiting for" dialog on every device, including the
        // shuffler's. After SHUFFLE_DURATION seconds, only the master, with the shuffle still
        // open, moves on.
        ShuffleWaitThread = new Thread() {
            @Override
            public void run() {

                try {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                Sound.play(GameOnline.this, R.raw.shuffle);

                                // Show shuffle progress dialog
                                log(TAG, "Starting wait shuffle thread...", false);

                                WaitShuffleDialog = new ProgressDialog(GameOnline.this);
                                WaitShuffleDialog.setTitle(R.string.Shuffle);

                                String playerName = getString(R.string.WaitingForAI);
                                try {
                                    if(getParticipantFromId(WaitShuffleForPlayer) != null)
                                        playerName = getPlayerObjFromParticipantID(WaitShuffleForPlayer).getName();
                                } catch(Exception e){e.printStackTrace();}

                                WaitShuffleDialog.setMessage(getResources().getString(R.string.WaitingFor) + " " + playerName + "...");
                                WaitShuffleDialog.setCancelable(true);
                                WaitShuffleDialog.setIndeterminate(true);
                                WaitShuffleDialog.show();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                try {
                    Thread.sleep(SHUFFLE_DURATION * 1000);
                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                if (isMaster() && ShuffleWaiting) {

                    log(TAG, "Shuffle ended, broadcast start...", false);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Cleared before acting, so a second wake-up cannot broadcast again.
                            ShuffleWaiting = false;

                            // In multiplayer, START goes out and guests answer STARTOK. The
                            // master's shuffle dialog stays until the cut or trump stage cancels
                            // it. Alone, the cut follows at once.
                            if (isMultiplayer() && baralho != null) {

                                // We're the master, send everyone the deck
                                broadcastStart();

                            } else {
                                cancelWaitShuffle();
                                processCutDeck();
                            }
                        }
                    });
                }
            }

        };

        ShuffleWaitThread.start();
        ShuffleWaiting = true;
    }

    /**
     * Shows a spinning countdown on the waited seat's side and counts down one second at a time.
     * If the wait is still open at the end, the master plays an AI card for that seat and raises
     * its timeout count. An interrupt ends the countdown early, and PlayCardWaiting decides
     * whether anything is played.
     */
    public void createPlayCardWaitThread(final int waitfor, final int timeouts) {
        // The seat object is fixed when the thread is built; later timeouts and the AI card use
        // this object.
        final Player p = getPlayerObj(waitfor);
        PlayCardWaitThread = new Thread() {
            @Override
            public void run() {

                try {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                log(TAG, "Starting wait playcard thread...", false);

                                // Show the wait view and animate it

                                getPlayerWaitView(waitfor).setVisibility(View.VISIBLE);

                                ImageView imgload = getPlayerWaitImage(waitfor);
                                Animation rotate = new RotateAnimation(0, 359, imgload.getWidth() / 2, imgload.getHeight() / 2);
                                rotate.setDuration(1000);
                                rotate.setRepeatCount(Animation.INFINITE);
                                rotate.setFillAfter(false);
                                imgload.startAnimation(rotate);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                try {
                    // Shorter countdown for players who already timed out
                    int waittime;
                    // A seat that timed out before gets REQUEST_TIMEOUT_PLAY_WARN seconds instead
                    // of REQUEST_TIMEOUT_PLAY.
                    if(timeouts > 0)
                        waittime = REQUEST_TIMEOUT_PLAY_WARN;
                    else
                        waittime = REQUEST_TIMEOUT_PLAY;

                    for (int i = waittime; i > 0; i--) {
                        final int c = i;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                TextView v = getPlayerWaitTimer(waitfor);
                                if (v != null)
                                    v.setText(String.valueOf(c));
                            }
                        });
                        Thread.sleep(1000);
                    }

                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                // On timeout the AI plays a card for the player
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (PlayCardWaiting) {
                            if (isMultiplayer()) {
                                // The seat check keeps an older, interrupted countdown for another
                                // seat from playing once a newer countdown has set PlayCardWaiting
                                // again.
                                if (isMaster() && CurrentPlayer == waitfor) {
                                    log(TAG, "Play card timeout, use AI to replace player...", false);
                                    // The raised count makes that seat's next WAITPLAYCARD use the
                                    // short countdown.
                                    p.timeouts++;
                                    processSelectedCard(p.getCard(CurrentRound, 1,
                                            rounds), waitfor);
                                }
                            } else {
                                processSelectedCard(p1.getCard(CurrentRound, 1,
                                        rounds), waitfor);
                            }
                        }
                    }
                });
            }

        };

        PlayCardWaitThread.start();
        // Set after start on the UI thread; cancelWaitPlayCard clears it.
        PlayCardWaiting = true;
    }

    /**
     * Hides the Continue button and shows NEWGAME_COUNTDOWN ticks. Each tick ticks a sound and
     * alternates two backgrounds, 500 ms apart. At the end only the master, with the wait still
     * open, starts the next game; a device that is no longer signed in returns to the main screen.
     */
    public void createWaitContinueThread() {

        final LinearLayout gameover = (LinearLayout) findViewById(R.id.screen_gameover);
        WaitContinueThread = new Thread() {
            @Override
            public void run() {

                try {

                    // Show the countdown to the next game
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                log(TAG, "Starting wait continue thread...", true);

                                Button btok = (Button) gameover.findViewById(R.id.btok);
                                btok.setVisibility(View.INVISIBLE);
                                RelativeLayout countdownView = (RelativeLayout) gameover
                                        .findViewById(R.id.beginCountdown);
                                countdownView.setVisibility(View.VISIBLE);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                try {
                    final RelativeLayout countdownView = (RelativeLayout) gameover
                            .findViewById(R.id.beginCountdown);
                    for (int i = NEWGAME_COUNTDOWN; i > 0; i--) {
                        final int c = i;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {


                                TextView countdown = (TextView) gameover
                                        .findViewById(R.id.countdown);
                                if (countdown != null)
                                    countdown.setText(getString(R.string.startingIn)
                                            + " " + String.valueOf(c) + getString(R.string.startingInSec));

                                countdownView.setBackgroundResource(R.drawable.begin_count1);
                                Sound.play(GameOnline.this, R.raw.tick);

                            }
                        });
                        Thread.sleep(500);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                countdownView.setBackgroundResource(R.drawable.begin_count2);
                            }
                        });
                        Thread.sleep(500);
                    }

                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // The master starts the new game
                        if(isSignedIn()) {
                            if (isMaster()) {
                                // Any cancel during the countdown clears this flag, so the next
                                // game does not start.
                                if (WaitContinueWaiting) {
                                    processNewGame();
                                }
                            }
                        }else{
                            // Show main screen
                            switchToMainScreen();
                        }
                        // Clear the countdown
                        cancelWaitContinue();
                    }
                });
            }

        };

        WaitContinueThread.start();
        WaitContinueWaiting = true;
    }

    // Stay awake!
    void keepScreenOn() { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

    // Do not stay awake once the rounds are over
    void stopKeepingScreenOn() {
        // Lets the screen sleep again; set by keepScreenOn when a game or matchmaking starts.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void log(String tag, String msg, boolean saveLog) {
        log(tag, msg);
    }

    /**
     * Screen width in dp: 1080 px at density 3.0 gives 360.
     */
    public float ScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float dpWidth = dm.widthPixels / dm.density;
        return dpWidth;
    }

    /**
     * Builds a drawable name from the card's rank and suit, for example "rei_copas" for REI of
     * COPAS. An unmatched rank returns "" and no suit is appended.
     */
    public static String getFilename(Card myCard) {
        String ret = "";

        switch (myCard.getCarta()) {
            case AS:
                ret = "as_";
                break;
            case CINCO:
                ret = "cinco_";
                break;
            case DAMA:
                ret = "dama_";
                break;
            case DOIS:
                ret = "dois_";
                break;
            case QUATRO:
                ret = "quatro_";
                break;
            case REI:
                ret = "rei_";
                break;
            case SEIS:
                ret = "seis_";
                break;
            case SETE:
                ret = "sete_";
                break;
            case TRES:
                ret = "tres_";
                break;
            case VALETE:
                ret = "valete_";
                break;
        }

        if (ret.length() != 0) {
            switch (myCard.getNaipe()) {
                case ESPADAS:
                    ret += "espadas";
                    break;
                case COPAS:
                    ret += "copas";
                    break;
                case OUROS:
                    ret += "ouros";
                    break;
                case PAUS:
                    ret += "paus";
                    break;
            }
        }

        return ret;
    }

    /**
     * Adds each stored trick's points to the winning seat's team. A winner of 0 adds nothing.
     * Points add onto the teams' current scores.
     */
    public void CountPoints() {
        if (rounds != null) {
            for (Round tr : rounds) {
                switch (tr.getWinner()) {
                    case 1:
                    case 2:
                        equipa1.setScore(equipa1.getScore() + tr.getPoints());
                        break;
                    case 3:
                    case 4:
                        equipa2.setScore(equipa2.getScore() + tr.getPoints());
                        break;
                    case 0:
                        break;
                }
            }
        }
    }

    /**
     * Counts the stored tricks won by either seat of the given team; showGameOver uses 0 to award
     * 4 main points.
     */
    public int CountVazas(Team team) {
        int vazas = 0;
        for (Round tr : rounds) {
            switch (tr.getWinner()) {
                case 1:
                case 2:
                    if (team == equipa1)
                        vazas++;
                    break;
                case 3:
                case 4:
                    if (team == equipa2)
                        vazas++;
                    break;
            }
        }
        return vazas;
    }

    /**
     * Converts dp to pixels with densityDpi / 160 and rounds: 10 dp at 420 dpi is 26.25, so 26.
     */
    public int getPixels(float dips) {
        return Math.round(dips
                * (getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Releases the card images of stored tricks before the game-over screen.
     */
    public void cleanMem() {
        try {
            // Free card images of the completed rounds
            if(rounds != null)
                for (Round r : rounds)
                    for (Card c : r.cards)
                        c.unloadImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Leaderboards
    public void showOnlineLeaderboard() {
        // Opens the all-time leaderboard for online play. Not being signed in, a failed request or
        // any exception shows the not-available alert instead.
        try {
            if (isSignedIn()) {
                getLeaderboardClient().getLeaderboardIntent(getString(R.string.leaderboard_online_mode), LeaderboardVariant.TIME_SPAN_ALL_TIME)
                        .addOnCompleteListener(new OnCompleteListener<Intent>() {
                            @Override
                            public void onComplete(Task<Intent> task) {
                                if (task.isSuccessful())
                                    startCompatActivityForResult(task.getResult(), RC_LEADERBOARDS);
                            }
                        });
            } else {
                showAlert(getString(R.string.leaderboards_not_available));
            }
        }catch(Exception e){ showAlert(getString(R.string.leaderboards_not_available)); }
    }
    //Achievements
    void pushAccomplishments() {
        // Submits events and achievements only when signed in.
        if (!isSignedIn()) {
            return;
        }
        PlayServices.getInstance().submitAccomplishments(getEventsClient(), getAchievementsClient(), this);
    }
    private void showProgressDialog(String message) {
        // One dialog is created on first use and reused, with only its message changing.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.setMessage(message);

        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
    /**
     * Not cancelable, so only the OK button, which runs the given listener, closes it.
     */
    public void showErrorMsg(String msg, DialogInterface.OnClickListener OnCancel){
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this) ;
        alertbox.setCancelable(false);
        alertbox.setTitle(getString(R.string.error));
        alertbox.setPositiveButton(android.R.string.ok, OnCancel);
        alertbox.setMessage(msg);
        alertbox.create().show();
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts a network that is still connecting as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Starts the activity with a scene transition; any failure is printed and nothing starts.
     */
    public void startCompatActivity(Intent intent){
        try {
            ActivityCompat.startActivity(GameOnline.this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(GameOnline.this).toBundle());
        }catch (Exception e){e.printStackTrace();}
    }

    public void startCompatActivityForResult(Intent intent, int request){
        try {
            ActivityCompat.startActivityForResult(GameOnline.this, intent, request, ActivityOptionsCompat.makeSceneTransitionAnimation(GameOnline.this).toBundle());
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Returns the partner seat: 1 and 2 pair up, as do 3 and 4. Any value other than 1, 3 or 4
     * gives 1.
     */
    public int getChooser(int player) {
        switch (player) {
            case 1:
                return 2;
            case 3:
                return 4;
            case 4:
                return 3;
        }
        return 1;
    }
    /**
     * Returns the next seat in play order, same as getNextPlayer: 1 gives 4 and 3 gives 1.
     */
    public int getCutter(int player) {
        switch (player) {
            case 1:
                return 4;
            case 2:
                return 3;
            case 4:
                return 2;
        }
        return 1;
    }
    /**
     * Play order cycles 1, 4, 2, 3, so turns alternate between the teams. Any value other than 1,
     * 2 or 4 gives 1.
     */
    public int getNextPlayer(int player) {
        switch (player) {
            case 1:
                return 4;
            case 2:
                return 3;
            case 4:
                return 2;
        }
        return 1;
    }
}
