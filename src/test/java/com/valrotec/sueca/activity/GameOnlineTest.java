/*
 * Plays the online game screen against a scripted second device. open signs in through
 * FirebaseActivity only when no profile is loaded, then waits for the menu buttons. The tests push
 * buttons while an Opponent answers the protocol messages that reach its inbox, and they assert on
 * both the screen and the stored session. play runs the opponent's answers, the owner's moves and
 * the goal check in a single Host.until poll, so neither side waits on the other. Each test begins
 * with Host.reset, so no sessions, profiles or loaded profile carry over between tests.
 */
package com.valrotec.sueca.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenviza.sueca.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.event.EventBuffer;
import com.google.firebase.auth.FirebaseAuth;
import com.valrotec.sueca.Host;
import com.valrotec.sueca.helper.Firebase;
import com.valrotec.sueca.model.Deck;
import com.valrotec.sueca.view.Score;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GameOnlineTest {

    @Before
    public void freshProcess() {
        Host.reset();
    }

    /** Signs in if need be, then opens the online game as the menu does. */
    static GameOnline open() {
        if (BaseGameActivity.getProfile() == null) {
            Host.signIn(Robolectric.buildActivity(FirebaseActivity.class).setup().get());
        }
        GameOnline game = Robolectric.buildActivity(GameOnline.class).setup().get();
        Host.until(() -> game.findViewById(R.id.mainButtons).isShown(), 5000);
        return game;
    }

    static String me() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Seat 3, played by the second device as its game would: it acknowledges each stage, cuts,
     * turns the trump, waits between tricks as its game does, and plays a card of the suit led;
     * on its first turn it lets its time run out (the owner's countdown is cut short).
     */
    static final class Opponent {
        final SecondDevice device = new SecondDevice("guest-ana", "Ana");
        final String owner = me();
        /**
         * hand is filled by the HAND:3 message and shrinks as cards appear in tricks; led holds
         * the suit letter of the current trick's first card and is null when a trick starts.
         */
        List<String> hand;
        Character led;
        /**
         * Counts the inbox messages already handled, so each call of answer handles every message
         * once, even when it is called on each poll.
         */
        int read;
        /**
         * Set on the first WAITPLAYCARD for seat 3, so only that one turn is skipped and later
         * turns send a card.
         */
        boolean timedOut;

        void answer(GameOnline game) {
            while (read < device.inbox.size()) {
                String m = device.inbox.get(read++);
                // p holds the colon-separated fields: HAND:3:AH,7H gives p[2] = AH,7H.
                String[] p = m.split(":");
                if (m.startsWith("START:")) device.send(owner, "STARTOK:");
                else if (m.startsWith("CUTDECK:")) device.send(owner, "CUTDECKOK:12");
                else if (m.startsWith("HAND:3:")) hand = new ArrayList<>(Arrays.asList(p[2].split(",")));
                else if (m.startsWith("HAND:4:")) device.send(owner, "HANDOK:");
                else if (m.startsWith("FLIPTRUMP:")) device.send(owner, "FLIPOK:1");
                else if (m.startsWith("SHOWHAND:")) device.send(owner, "SHOWHANDOK:");
                else if (m.startsWith("NEWROUND:")) {
                    led = null;
                    // A NEWROUND with three fields waits 1.5 s of real time and any other waits
                    // 0.1 s; Host.run keeps the main looper running meanwhile.
                    Host.run(p.length == 3 ? 1500 : 100);
                    device.send(owner, "NEWROUNDOK:");
                } else if (m.startsWith("CURRENTROUND:")) {
                    // CURRENTROUND:AH,7H gives led 'H', the second character of the first card,
                    // and removes AH and 7H from the hand where held; removeAll ignores cards the
                    // hand lacks.
                    led = p[1].charAt(1);
                    hand.removeAll(Arrays.asList(p[1].split(",")));
                    device.send(owner, "CURRENTROUNDOK:");
                } else if (m.startsWith("WAITPLAYCARD:3:") && !timedOut) {
                    timedOut = true;
                    // Sends no card for this turn and interrupts the owner's wait thread, so the
                    // turn ends without waiting out the real timer.
                    game.PlayCardWaitThread.interrupt();
                } else if (m.startsWith("WAITPLAYCARD:3:")) {
                    // Plays the first held card of the led suit, or the hand's first card when it
                    // leads or holds none of that suit: with hand [2C, 5H] and led 'H' it sends
                    // 5H.
                    device.send(owner, "SENDSELECTEDCARD:" + hand.stream()
                            .filter(c -> led == null || c.charAt(1) == led).findFirst().orElse(hand.get(0)) + ":3");
                }
            }
        }
    }

    /** The owner's part: the cut and trump dialogs, and a valid card on its turn. */
    static void ownerPlays(GameOnline game) {
        // Confirms whichever of the two dialogs is up; either can be null before the game reaches
        // its stage.
        for (AlertDialog dialog : new AlertDialog[]{game.dialogCutDeck, game.dialogFlipTrump}) {
            if (dialog != null && dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The countdown shows only on the owner's turn; clicking every card in both rows relies on
        // the game to take a valid one.
        if (game.findViewById(R.id.bCountdown).isShown()) {
            for (int id : new int[]{R.id.playercardrow1, R.id.playercardrow2}) {
                ViewGroup row = game.findViewById(id);
                for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Counts the inbox messages that start with the prefix, repeats included.
     */
    static long count(SecondDevice device, String prefix) {
        return device.inbox.stream().filter(m -> m.startsWith(prefix)).count();
    }

    /** This account's online won and lost events so far. */
    static long[] wonAndLost(Activity screen) {
        // The ids are passed won first and lost second, and the code reads index 0 as won and
        // index 1 as lost.
        EventBuffer events = Games.getEventsClient(screen, GoogleSignIn.getLastSignedInAccount(screen)).loadByIds(true,
                screen.getString(R.string.event_online_game_won), screen.getString(R.string.event_online_game_lost)).getResult().get();
        return new long[]{events.get(0).getValue(), events.get(1).getValue()};
    }

    /**
     * On each poll the opponent answers first, then the owner moves, then the goal is checked; if
     * the goal never holds, the timeout fails the test.
     */
    static void play(GameOnline game, Opponent opponent, BooleanSupplier until, long timeout) {
        Host.until(() -> {
            opponent.answer(game);
            ownerPlays(game);
            return until.getAsBoolean();
        }, timeout);
    }

    @Test
    public void invitedFriendPlaysAWholeDealToTheGameOverScreenThenTheDealThatDecidesTheMatch() {
        GameOnline game = open();
        // Counts taken before any deal, to show that one deal leaves them unchanged and that only
        // the deal ending the match adds an event.
        long[] before = wonAndLost(game);
        game.findViewById(R.id.button_invite_players).performClick();
        Host.until(() -> game.findViewById(R.id.inviteCodeContainer).isShown(), 5000);
        assertEquals(SecondDevice.read("sessions/" + me() + "/accessCode"), text(game, R.id.txtInviteCode));
        // Inviting players makes the owner's table private and open.
        assertEquals("open_private_5", SecondDevice.read("sessions/" + me() + "/status"));

        Opponent ana = new Opponent();
        ana.device.join(me());
        play(game, ana, () -> game.findViewById(R.id.screen_gameover).isShown(), 90000);

        assertEquals("closed_5", SecondDevice.read("sessions/" + me() + "/status"));
        assertTrue(ana.device.inbox.contains("GAMEOVER:"));
        // The turn the opponent let lapse was still announced to it.
        assertTrue(ana.device.inbox.contains("WAITPLAYCARD:3:1"));
        // An empty hand means every card dealt to seat 3 showed up in some CURRENTROUND, including
        // the card played on the turn it let lapse.
        assertTrue(ana.hand.isEmpty());
        int we = Integer.parseInt(text(game, R.id.wePoints).replace("We : ", ""));
        int them = Integer.parseInt(text(game, R.id.themPoints).replace("Them : ", ""));
        // The two teams' card points in a deal sum to 120, whoever wins it.
        assertEquals(120, we + them);
        String title = we > them ? "Victory" : we < them ? "Defeat" : "Tie";
        assertEquals(title, text(game, R.id.gameoverTitle));
        Score score = game.findViewById(R.id.score);
        // Only the deal's winner holds match points; on a tie both assertions require both teams
        // to stay at zero.
        assertEquals(we > them, score.getTeam1().getMainScore() > 0);
        assertEquals(we < them, score.getTeam2().getMainScore() > 0);
        assertEquals("Continue", text(game, R.id.btok));
        assertNull(SecondDevice.read("sessions/" + me() + "/messages/" + me()));
        // A single deal that does not end the match adds no won or lost event.
        assertArrayEquals(before, wonAndLost(game));

        // 2-2 in match points: the next deal decides the match
        score.getTeam1().setMainScore(2, 3);
        // Setting both teams to 2 means the next deal decides the match.
        score.getTeam2().setMainScore(2, 3);
        game.findViewById(R.id.btok).performClick();
        Host.until(() -> game.findViewById(R.id.beginCountdown).isShown(), 5000);
        play(game, ana, () -> {
            Button ok = game.findViewById(R.id.btok);
            // A tied deal decides nothing, so Continue starts another deal; the loop ends only
            // when the button reads Exit.
            if (ok.isShown() && ok.getText().toString().equals("Continue")) ok.performClick(); // a tie
            return ok.isShown() && ok.getText().toString().equals("Exit");
        }, 120000);
        // Every deal after the first starts with STARTNEWGAME, so GAMEOVER is sent once more than
        // that.
        assertEquals(count(ana.device, "STARTNEWGAME:") + 1, count(ana.device, "GAMEOVER:"));
        assertTrue(game.findViewById(R.id.btScore).isShown());
        int won = text(game, R.id.gameoverTitle).equals("Victory") ? 1 : 0;
        // The end of the match adds exactly one event, won on Victory and lost otherwise: before
        // {3, 1} and a Defeat give {3, 2}.
        assertArrayEquals(new long[]{before[0] + won, before[1] + 1 - won}, wonAndLost(game));
        game.findViewById(R.id.btok).performClick();
        // Exit on the final screen finishes the activity.
        assertTrue(game.isFinishing());
    }

    @Test
    public void quickGameOpensAPublicTableClosesItForTheSecondPlayerKicksAThirdAndEndsWhenTheOpponentLeaves() {
        // A private table already exists, so Quick game must open a public table of its own
        // instead of joining it.
        new SecondDevice("bea", "Bea").open(false);
        GameOnline game = open();
        game.findViewById(R.id.button_quick_game).performClick();
        Host.until(() -> "open_public_5".equals(SecondDevice.read("sessions/" + me() + "/status")), 5000);
        assertEquals("Waiting for other players…", text(game, R.id.waittext));
        assertFalse(game.findViewById(R.id.inviteCodeContainer).isShown());

        SecondDevice ana = new SecondDevice("guest-ana", "Ana");
        ana.join(me());
        // The owner sends WAITSHUFFLE once the second player is in, and it closes its table at the
        // same time.
        Host.until(() -> count(ana, "WAITSHUFFLE:") == 1, 5000);
        assertEquals("closed_5", SecondDevice.read("sessions/" + me() + "/status"));

        SecondDevice carl = new SecondDevice("guest-carl", "Carl");
        carl.join(me());
        // A third player who joins the closed table is removed from its participants.
        Host.until(() -> SecondDevice.read("sessions/" + me() + "/participants/guest-carl") == null, 5000);
        Host.until(() -> ana.inbox.stream().anyMatch(m -> m.startsWith("START:")), 10000);
        assertTrue(game.findViewById(R.id.screen_game).isShown());
        // The third player's arrival sends no second WAITSHUFFLE and does not restart the deal.
        assertEquals(1, count(ana, "WAITSHUFFLE:"));
        // The owner and the one accepted guest are the only participants.
        assertEquals(2, game.mParticipants.size());

        // Back asks whether to give up, and No goes on with the game.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog giveUp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.GiveUpMsg), shadowOf(giveUp).getMessage().toString());
        giveUp.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(game.isFinishing());

        // The guest announces that it is leaving and then removes itself; the owner shows the
        // give-up ending and deletes its session.
        ana.send(me(), "LEAVEROOM:");
        ana.leave();
        Host.until(() -> game.findViewById(R.id.screen_gameover).isShown(), 5000);
        assertEquals("They gave up", text(game, R.id.gameoverTitle));
        assertEquals("Exit", text(game, R.id.btok));
        assertTrue(game.findViewById(R.id.btScore).isShown());
        Host.until(() -> game.findViewById(R.id.txtOverall).isShown(), 5000);
        assertEquals("0", text(game, R.id.txtOverall));
        assertNull(SecondDevice.read("sessions/" + me()));
    }

    /**
     * Types the code into the join dialog's field and confirms it; an empty string leads to the
     * refusal toast.
     */
    static void joinFriends(GameOnline game, String code) {
        game.findViewById(R.id.button_join_friends).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.userInputDialog)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void joinFriendsRefusesAnEmptyCodeJoinsByTheTableCodeLeavesItAndReportsAnUnknownCode() {
        SecondDevice dora = new SecondDevice("dora", "Dora");
        String code = dora.open(false);
        GameOnline game = open();
        joinFriends(game, "");
        assertEquals("Please type an invite code.", ShadowToast.getTextOfLatestToast());
        assertTrue(game.findViewById(R.id.mainButtons).isShown());

        joinFriends(game, code);
        Host.until(() -> game.findViewById(R.id.mainWait).isShown(), 5000);
        assertEquals("Waiting for other players…", text(game, R.id.waittext));
        // Joining writes this player's profile under the table's participants, keyed by uid.
        assertEquals("Player One", ((Map<?, ?>) SecondDevice.read("sessions/dora/participants/" + me())).get("name"));
        // A single key-down of Back while waiting is enough here to leave the table and close the
        // screen.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
        // Leaving sends exactly one LEAVEROOM to the table's owner and nothing else.
        assertEquals(Collections.singletonList("LEAVEROOM:"), dora.inbox);
        assertNull(SecondDevice.read("sessions/dora/participants/" + me()));
        assertTrue(game.isFinishing());

        GameOnline other = open();
        // A code no table holds ends in the error dialog, and confirming it closes the screen.
        joinFriends(other, "12345");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There was a problem with the online game.", shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void quickGameJoinsTheFirstOpenPublicTableGoesBackToTheMenuWhenKickedAsAThirdPlayerThenPlaysAtAnother() {
        // Four tables are set up: a public one that is then closed, a public one that already has
        // a guest, and a public one with its owner alone.
        new SecondDevice("ed", "Ed").open(true);
        new SecondDevice("fay", "Fay").open(true);
        new SecondDevice("hal", "Hal").join("fay");
        SecondDevice gil = new SecondDevice("gil", "Gil");
        gil.open(true);
        // Closing the first public table makes Quick game skip it.
        SecondDevice.ref("sessions/ed/status").setValue("closed_5");
        GameOnline game = open();
        game.findViewById(R.id.button_quick_game).performClick();
        Host.until(() -> SecondDevice.read("sessions/fay/participants/" + me()) != null, 5000);
        assertNull(SecondDevice.read("sessions/gil/participants/" + me()));
        // Joining another table does not create a session under this player's uid.
        assertNull(SecondDevice.read("sessions/" + me()));
        assertEquals("Waiting for other players…", text(game, R.id.waittext));

        // Removing this player's participant entry, as an owner removing a third player does,
        // sends the screen back to the menu and clears the current session.
        SecondDevice.ref("sessions/fay/participants/" + me()).setValue(null);
        Host.until(() -> game.findViewById(R.id.mainButtons).isShown(), 5000);
        assertNull(Firebase.getSession());

        // The next Quick game joins Gil's table alone and answers its first deal's messages
        SecondDevice.ref("sessions/fay/status").setValue("closed_5");
        // With the other table closed, the lone public table is the only open choice.
        game.findViewById(R.id.button_quick_game).performClick();
        Host.until(() -> SecondDevice.read("sessions/gil/participants/" + me()) != null, 5000);
        assertEquals(2, game.mParticipants.size());
        // The test acts as the table's owner: it builds a new deck and sends the deal's opening
        // messages itself, with the deck in its simple string form.
        Deck deck = new Deck(game);
        deck.NewDeck();
        gil.send(me(), "WAITSHUFFLE:1");
        gil.send(me(), "START:1:DECK:" + deck.toSimpleString());
        // The STARTOK reply shows that the START message was answered.
        Host.until(() -> gil.inbox.contains("STARTOK:"), 5000);
        assertTrue(game.findViewById(R.id.screen_game).isShown());
    }
}
