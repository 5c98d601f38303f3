/*
 * Robolectric tests drive the main menu through the consent dialog, Play Games sign-in and
 * sign-out, the achievements, leaderboards and online buttons, and the refresh of the score
 * labels. Before each test, freshProcess resets Host and picks a new account name in the
 * "sueca.account" system property. The static helpers build on one another: launch starts the
 * menu, consentedMenu answers the consent dialog, and signedInMenu then signs in through the
 * chooser. Pending work is settled with Host.idle or polled with Host.until under a limit, and
 * sign-in prompts are answered with Host.answerSignIn.
 */
package com.valrotec.sueca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenviza.sueca.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valrotec.sueca.Host;
import com.valrotec.sueca.helper.ConsentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Play Games keeps each account's scores for the process: every test picks a new account. */
    private static int accounts;
    /**
     * Name of this test's account, which the tests compare with the greeting label and the stored
     * profile.
     */
    private String account;

    /**
     * Runs before every test, so each test starts from a reset Host and a name not used by an
     * earlier test in this run.
     */
    @Before
    public void freshProcess() {
        Host.reset();
        // Pre-increment on the static counter: the first test gets "Ana Silva 1", the next "Ana
        // Silva 2", and so on.
        account = "Ana Silva " + ++accounts;
        System.setProperty("sueca.account", account);
    }

    /**
     * Starts the menu from the package's launcher intent, as the home screen would. setup runs it
     * up to resumed, and Host.idle then settles pending work so the consent dialog is already up
     * when this returns.
     */
    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenviza.sueca");
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Host.idle();
        return menu;
    }

    /** The consent dialog, when it is the one showing. */
    static AlertDialog consentDialog() {
        // A dialog counts as the consent dialog only when it is the latest dialog, is showing and
        // holds the webView. Any other case gives null, so a null result means no consent dialog
        // is up, not that no dialog is up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.webView) != null
                ? (AlertDialog) dialog : null;
    }

    /**
     * The consent dialog must be showing, since consentDialog returns null otherwise. Host.idle
     * lets the menu act on the answer before the caller checks it.
     */
    static void answerConsent(int button) {
        consentDialog().getButton(button).performClick();
        Host.idle();
    }

    /** A started menu with the consent given. */
    static MainActivity consentedMenu() {
        MainActivity menu = launch();
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        return menu;
    }

    /** A started menu with the consent given and the player signed in through the chooser. */
    static MainActivity signedInMenu() {
        MainActivity menu = consentedMenu();
        menu.findViewById(R.id.sign_in_button).performClick();
        Host.answerSignIn(menu, true);
        // Signing in is finished once the sign-out bar is visible; until polls this with a 5000
        // limit.
        Host.until(() -> menu.findViewById(R.id.sign_out_bar).getVisibility() == View.VISIBLE, 5000);
        return menu;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String alertMessage() {
        // Reads the latest alert dialog, so each check sees the alert raised by the click just
        // before it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Writes a score straight into the easy-mode leaderboard of the last signed-in account. The
     * menu only shows it after its next score refresh.
     */
    private static void submitEasyScore(Activity activity, long score) {
        Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .submitScoreImmediate(activity.getString(R.string.leaderboard_easy_mode), score);
    }

    @Test
    public void firstStartAsksForConsentThenShowsTheSignedOutMenu() {
        MainActivity menu = launch();
        assertNotNull(consentDialog());

        answerConsent(AlertDialog.BUTTON_POSITIVE);

        assertNull(consentDialog());
        assertTrue(ConsentHelper.ConsentGiven);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_in_bar).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.sign_out_bar).getVisibility());
        // The version label must read exactly "v3.16".
        assertEquals("v3.16", text(menu, R.id.textView1));
        // All nine buttons must be on screen with a label that is not empty.
        for (int id : new int[]{R.id.btnQuick, R.id.btnOnline, R.id.btnInstructions, R.id.btnOptions,
                R.id.btnAchievements, R.id.btnHighScore, R.id.btnTerms, R.id.btnQuit, R.id.sign_in_button}) {
            Button button = menu.findViewById(id);
            assertTrue(button.isShown());
            assertFalse(button.getText().toString().isEmpty());
        }

        menu.findViewById(R.id.btnOptions).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // from the click just before it.
        assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.btnInstructions).performClick();
        assertEquals(Instructions.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.btnQuit).performClick();
        assertTrue(menu.isFinishing());

        // The answer is kept: a later start does not ask again.
        launch();
        // The new launch builds a fresh activity, which must not show the consent dialog.
        assertNull(consentDialog());
    }

    @Test
    public void disagreeingClosesTheMenuAndTermsAskAgain() {
        MainActivity menu = launch();
        answerConsent(AlertDialog.BUTTON_NEGATIVE);
        // Disagreeing finishes the menu and leaves ConsentGiven false.
        assertTrue(menu.isFinishing());
        assertFalse(ConsentHelper.ConsentGiven);

        MainActivity again = launch();
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        // Agreeing is stored in the default preferences under "RGPD_CONSENT_V3".
        assertTrue(PreferenceManager.getDefaultSharedPreferences(again).getBoolean("RGPD_CONSENT_V3", false));

        again.findViewById(R.id.btnTerms).performClick();
        Host.idle();
        // The Terms button shows the consent dialog again and sets ConsentGiven back to false
        // until it is answered.
        assertNotNull(consentDialog());
        assertFalse(ConsentHelper.ConsentGiven);
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        // Agreeing from Terms leaves the menu open.
        assertFalse(again.isFinishing());
    }

    @Test
    public void signInShowsTheNameAndScoresAndSignOutReturnsToTheSignInBar() {
        MainActivity menu = signedInMenu();
        assertEquals(account, text(menu, R.id.hello));
        // Every test uses a fresh account, so each of the three scores starts at "0".
        assertEquals("0", text(menu, R.id.scoreEasy));
        assertEquals("0", text(menu, R.id.scoreHard));
        assertEquals("0", text(menu, R.id.scoreOnline));

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A one-slot array lets the listener hand the snapshot out, since the anonymous class can
        // only capture effectively final locals.
        Map<?, ?>[] profile = new Map<?, ?>[1];
        FirebaseDatabase.getInstance().getReference("profiles").child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        profile[0] = snapshot.getValue(Map.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Waits with a 2000 limit for the single-value read of profiles/<uid>.
        Host.until(() -> profile[0] != null, 2000);
        assertEquals(account, profile[0].get("name"));
        assertEquals(uid, profile[0].get("uid"));
        // Signing in has written a profile holding the account name, the Firebase uid and a
        // createdAt field.
        assertNotNull(profile[0].get("createdAt"));

        menu.findViewById(R.id.sign_out_button).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_in_bar).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.sign_out_bar).getVisibility());
        assertFalse(menu.isSignedIn());
        // Signing out also clears the static profile that BaseGameActivity holds.
        assertNull(BaseGameActivity.getProfile());
    }

    @Test
    public void aCancelledSignInShowsTheSignInFailedAlertThenTheSignInBar() {
        MainActivity menu = consentedMenu();
        menu.findViewById(R.id.sign_in_button).performClick();
        Host.answerSignIn(menu, false);

        // Answering the sign-in prompt with false shows the sign-in-failed alert and leaves the
        // player signed out.
        assertEquals(menu.getString(R.string.gamehelper_sign_in_failed), alertMessage());
        assertFalse(menu.isSignedIn());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_in_bar).getVisibility());

        // A cancelled sign-in that Achievements started lets the next tap start another one.
        menu.findViewById(R.id.btnAchievements).performClick();
        Host.answerSignIn(menu, false);
        // A sign-in started from Achievements and then cancelled reports that achievements are not
        // available.
        assertEquals(menu.getString(R.string.achievements_not_available), alertMessage());
        menu.findViewById(R.id.btnAchievements).performClick();
        Host.answerSignIn(menu, true);
        // The third tap must start a new prompt; answering it with true signs the player in.
        Host.until(menu::isSignedIn, 5000);
    }

    @Test
    public void anotherAccountSignedInShowsItsOwnNameAndAFailedSignInShowsTheSignInBar() {
        MainActivity menu = signedInMenu();
        // Shares the counter value with account, so the second name is also unique within this
        // run.
        String other = "Rui Costa " + accounts;
        System.setProperty("sueca.account", other);
        menu.beginUserInitiatedSignIn();
        Host.answerSignIn(menu, true);
        // Signing in again with a different account must replace the greeting and the static
        // profile.
        Host.until(() -> text(menu, R.id.hello).equals(other), 5000);
        assertEquals(other, BaseGameActivity.getProfile().getName());

        // A Play Games sign-in without an account signs out.
        menu.authenticateWithPlayGames(null);
        // Passing a null account signs the player out, so the menu shows the sign-in bar again.
        Host.idle();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_in_bar).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.sign_out_bar).getVisibility());
    }

    @Test
    public void achievementsSignedOutSignInFirstThenOpen() {
        MainActivity menu = consentedMenu();
        menu.findViewById(R.id.btnAchievements).performClick();
        // The first tap starts a sign-in and keeps Achievements pending until that sign-in ends.
        Host.idle();
        // A second tap while that sign-in is pending only tells it is not available.
        menu.findViewById(R.id.btnAchievements).performClick();
        assertEquals(menu.getString(R.string.achievements_not_available), alertMessage());

        Host.answerSignIn(menu, true);
        // Once signed in with afterLogin back at 0, the pending Achievements request must have
        // started its screen for result with RC_ACHIEVMENTS.
        Host.until(() -> menu.isSignedIn() && menu.afterLogin == 0, 5000);
        ShadowActivity.IntentForResult screen = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(BaseGameActivity.RC_ACHIEVMENTS, screen.requestCode);
    }

    @Test
    public void leaderboardsOpenTheirScreenAndItsReturnRefreshesTheScores() {
        MainActivity menu = signedInMenu();
        menu.findViewById(R.id.btnHighScore).performClick();
        Host.idle();
        // With the player signed in, Leaderboards starts its screen for result at once.
        ShadowActivity.IntentForResult screen = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(BaseGameActivity.RC_LEADERBOARDS, screen.requestCode);

        submitEasyScore(menu, 1234);
        // Delivering the result of the leaderboards screen makes the menu reload the scores, which
        // now include the 1234 submitted above.
        shadowOf(menu).receiveResult(screen.intent, Activity.RESULT_OK, null);
        // "%,d" formats with the default locale's grouping; with comma grouping 1234 shows as
        // "1,234".
        Host.until(() -> text(menu, R.id.scoreEasy).equals(String.format("%,d", 1234L)), 5000);
        assertEquals(account, text(menu, R.id.hello));
    }

    @Test
    public void theNetworkComingBackRefreshesTheScores() {
        MainActivity menu = signedInMenu();
        submitEasyScore(menu, 77);
        // A connectivity broadcast alone makes the menu reload the scores. 77 has no grouping
        // separator, so the label is plainly "77".
        menu.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.until(() -> text(menu, R.id.scoreEasy).equals("77"), 5000);
    }

    @Test
    public void offlineThePlayGamesButtonsOnlyTellTheyAreNotAvailable() {
        MainActivity menu = consentedMenu();
        ConnectivityManager connectivity = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the menu.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        menu.findViewById(R.id.btnHighScore).performClick();
        assertEquals(menu.getString(R.string.leaderboards_not_available), alertMessage());
        menu.findViewById(R.id.btnOnline).performClick();
        assertEquals(menu.getString(R.string.online_not_available), alertMessage());
        // Neither offline button may start a screen for result.
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
    }

    @Test
    public void theOnlineButtonSignedOutSignsInThenOpensTheOnlineGame() {
        MainActivity menu = consentedMenu();
        menu.findViewById(R.id.btnOnline).performClick();
        Host.answerSignIn(menu, true);
        // After signing in, the pending online request must start GameOnline as a plain activity,
        // not for result.
        Host.until(() -> menu.isSignedIn() && menu.afterLogin == 0, 5000);

        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameOnline.class.getName(), started.getComponent().getClassName());
    }
}
