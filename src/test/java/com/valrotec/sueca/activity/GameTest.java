/*
 * Plays the offline game against the computer in Robolectric. Each test opens Game from the menu's
 * Quick game at a chosen level, cancels the sign-in that Game starts, and answers the deal's
 * dialogs. It then either plays by touching the cards the game marks playable or calls Game's
 * methods directly. Private state such as the tricks, the trump and the teams is read and set by
 * field name through reflection, so renaming those fields breaks these tests. Preferences written
 * before startFromMenu configure the game, and every media player created is recorded for the
 * sound checks.
 */
package com.valrotec.sueca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenviza.sueca.R;
import com.valrotec.sueca.Host;
import com.valrotec.sueca.model.Player;
import com.valrotec.sueca.model.Round;
import com.valrotec.sueca.model.Team;
import com.valrotec.sueca.view.Card;
import com.valrotec.sueca.view.Score;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** Next seat in the turn order 1, 4, 2, 3. */
    private static final int[] NEXT = {0, 4, 3, 1, 2};
    /**
     * Each seat's partner, with index 0 unused: 1 pairs with 2 and 3 with 4, the same teams the
     * tests score as us and them.
     */
    private static final int[] PARTNER = {0, 2, 1, 4, 3};

    private ActivityController<Game> controller;
    /**
     * A concurrent list, because the create listener adds to it while the tests read and clear it.
     */
    private final List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<>();

    @Before
    public void freshProcess() {
        Host.reset();
        // Registered after the reset, so every media player the game creates during the test is
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    /** Quick game from the menu at the given level; the sign-in Game starts is cancelled. */
    private Game startFromMenu(int level) {
        MainActivity menu = MenuTest.consentedMenu();
        menu.findViewById(R.id.btnQuick).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, level, level);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        controller = Robolectric.buildActivity(Game.class, intent).setup();
        // Cancelling the sign-in lets the game go on without an account.
        Host.answerSignIn(controller.get(), false);
        return controller.get();
    }

    /** Answers the deal's dialogs (Cut, Above) until the trump is shown. */
    private static void dealt(Game game) {
        Host.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog is a subclass of AlertDialog and is skipped, so only the deal's
            // questions get their positive button pressed.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // The trump card view exists only once the deal is laid out, which ends the wait.
            return game.findViewById(R.id.ptrunfocard) != null;
        }, 20000);
    }

    /** The view and all views inside it. */
    private static List<View> views(View view) {
        // Lists the parent before its children, depth first.
        List<View> views = new ArrayList<>(List.of(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /** A card in the player's hand with the given background (card_ok marks the playable ones). */
    private static Card handCard(Game game, int background) {
        // getCreatedFromResId tells which drawable a card's background came from; the first card
        // found wins, or null when none has it.
        return (Card) views(game.findViewById(R.id.player1view)).stream().filter(card -> card instanceof Card && card.getBackground() != null
                && shadowOf(card.getBackground()).getCreatedFromResId() == background).findFirst().orElse(null);
    }

    private static void touch(View view) {
        // Sends only a down event at the view's origin; the tests rely on cards reacting to that
        // alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static AlertDialog result() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The deal's result dialog is recognised by its neutral Tricks button, which tells it
        // apart from the deal's other dialogs.
        return dialog instanceof AlertDialog && dialog.isShowing()
                && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString().equals("Tricks")
                ? (AlertDialog) dialog : null;
    }

    private static Field field(String name) throws ReflectiveOperationException {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Game game, String name) throws ReflectiveOperationException {
        return (T) field(name).get(game);
    }

    private static Score score(View view) {
        return (Score) views(view).stream().filter(Score.class::isInstance).findFirst().get();
    }

    private static boolean shows(View view, String text) {
        return views(view).stream().anyMatch(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    private static int createdFrom(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aWholeDealFromTheMenuScoresTheTricksPlayed() throws Exception {
        Game game = startFromMenu(Game.DIF_EASY);
        dealt(game);
        // The tests that play cards give the window focus first; the settings test, which plays
        // none, leaves it out.
        controller.windowFocusChanged(true);
        Host.until(() -> {
            // Whenever it is the player's turn a playable card is touched, so the deal runs on to
            // its result.
            Card playable = handCard(game, R.drawable.card_ok);
            if (playable != null) touch(playable);
            return result() != null;
        }, 90000);

        ArrayList<Round> tricks = get(game, "rounds");
        assertEquals(10, tricks.size());
        int[] points = new int[2];
        int[] won = new int[2];
        // The first trick's leader is the starting point for checking who leads the following
        // tricks.
        int leader = tricks.get(0).players.get(0).getId();
        for (int t = 0; t < 10; t++) {
            Round trick = tricks.get(t);
            // Each trick is led by the winner of the previous one.
            assertEquals(leader, trick.players.get(0).getId());
            for (int i = 1; i < 4; i++) {
                Player player = trick.players.get(i);
                // The players follow the seat order 1, 4, 2, 3 within each trick.
                assertEquals(NEXT[trick.players.get(i - 1).getId()], player.getId());
                // Not following the led suit means holding none of it: none is played later.
                Card.Naipe led = trick.cards.get(0).getNaipe();
                if (trick.cards.get(i).getNaipe() != led) {
                    // indexOf finds this player's position in each later trick, so each of that
                    // player's later cards is checked against the led suit.
                    for (Round later : tricks.subList(t + 1, 10)) {
                        assertNotEquals(led, later.cards.get(later.players.indexOf(player)).getNaipe());
                    }
                }
            }
            leader = trick.getWinner();
            // Seats 1 and 2 are team 0 and seats 3 and 4 are team 1.
            int team = leader <= 2 ? 0 : 1;
            points[team] += trick.getPoints();
            won[team]++;
        }
        assertEquals(120, points[0] + points[1]);

        AlertDialog result = result();
        View shown = result.getWindow().getDecorView();
        assertTrue(shows(shown, "We : " + points[0] + "\nThem : " + points[1]));
        // winner is -1 on a tie, which leaves both match scores at zero.
        int winner = points[0] > points[1] ? 0 : points[1] > points[0] ? 1 : -1;
        int[] match = new int[2];
        // The loser giving up every trick gives 4, scoring under 30 gives 2, otherwise 1: 95 to 25
        // with the loser taking two tricks gives 2.
        if (winner >= 0) match[winner] = won[1 - winner] == 0 ? 4 : points[1 - winner] < 30 ? 2 : 1;
        assertEquals(match[0], score(shown).getTeam1().getMainScore());
        assertEquals(match[1], score(shown).getTeam2().getMainScore());

        // The Tricks button opens the Vazas list of the deal's tricks.
        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Vazas.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(game).clickMenuItem(R.id.viewRounds));
        Vazas vazas = Robolectric.buildActivity(Vazas.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ListView list = vazas.findViewById(R.id.roundList);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(tricks.get(0).trunfo.toString(), ((TextView) vazas.findViewById(R.id.trunfoVal)).getText().toString());
        // The last row shows the tenth trick's first player and the image of that player's card.
        View row = list.getAdapter().getView(9, null, list);
        assertEquals(tricks.get(9).players.get(0).getName(), ((TextView) row.findViewById(R.id.p1name)).getText().toString());
        assertEquals(Card.getDrawable(game, Game.getFilename(tricks.get(9).cards.get(0))), createdFrom(row.findViewById(R.id.p1img)));
    }

    @Test
    public void withoutAnimationsAnOffSuitCardOnlySoundsAndAValidOneGoesToTheCentre() throws Exception {
        prefs().putBoolean("prefEnableAnimations", false).commit();
        Game game = startFromMenu(Game.DIF_HARD);
        dealt(game);
        controller.windowFocusChanged(true);
        Card[] offSuit = new Card[1];
        Host.until(() -> {
            // The player's turn is waited for by the presence of any playable card.
            if (handCard(game, R.drawable.card_ok) == null) return false;
            offSuit[0] = handCard(game, R.drawable.card_nok);
            // When every held card is playable (a lead, or only the led suit held), one is played
            // and the loop waits for a later turn with an off-suit card.
            if (offSuit[0] == null) touch(handCard(game, R.drawable.card_ok));
            return offSuit[0] != null;
        }, 90000);
        Round trick = get(game, "CurrentRound");
        int played = trick.cards.size();
        ViewGroup hand = (ViewGroup) offSuit[0].getParent();
        // Cleared so that only the sound of the off-suit touch is counted.
        sounds.clear();

        touch(offSuit[0]);
        Host.idle();
        // Exactly one sound, the invalid-card one; the card stays in the hand and the trick gains
        // nothing.
        assertEquals(1, sounds.size());
        assertEquals(R.raw.invalid_card, sounds.get(0).getSourceResId());
        assertSame(hand, offSuit[0].getParent());
        assertEquals(played, trick.cards.size());
        assertNotEquals(trick.cards.get(0).getNaipe(), offSuit[0].getNaipe());

        Card valid = handCard(game, R.drawable.card_ok);
        touch(valid);
        Host.until(() -> trick.cards.contains(valid), 5000);
        // A valid card moves from the hand into the table's main view.
        assertSame(game.findViewById(R.id.MainView), valid.getParent());
        assertFalse(game.getPlayerObj(1).getCartas().contains(valid));
        // Lets the trick run on to the player's next turn or the deal's end before the test ends.
        Host.until(() -> handCard(game, R.drawable.card_ok) != null || result() != null, 30000);
    }

    @Test
    public void theSettingsSetTrumpTurnerMatchLengthThemeAndSound() throws Exception {
        prefs().putString("prefDistribuidor", "1").putString("prefJogosVitoria", "8")
                .putString("prefTheme", "1").putBoolean("prefSoundEnable", false).commit();
        Game game = startFromMenu(Game.DIF_EASY);
        dealt(game);

        // With the distributor preference set above, the starter's partner turns the trump and
        // keeps it in hand.
        int starter = get(game, "LastStartPlayer");
        Player turner = game.getPlayerObj(PARTNER[starter]);
        assertEquals(turner.getName(), ((TextView) game.findViewById(R.id.ptrunfoplayer)).getText().toString());
        Card trump = get(game, "trunfo");
        assertTrue(turner.getCartas().contains(trump));
        assertEquals(Card.getDrawable(game, Game.getFilename(trump)), createdFrom(game.findViewById(R.id.ptrunfocard)));
        // The match-length preference of 8 becomes the Score's round count.
        assertEquals(8, score(game.findViewById(R.id.MainView)).getRounds());
        // The theme preference switches the table background and each side's card backs to their
        // christmas drawables.
        assertEquals(R.drawable.green_background_christmas,
                shadowOf(game.findViewById(R.id.MainView).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.back_red_vertical_christmas, createdFrom(game.findViewById(R.id.tv1)));
        assertEquals(R.drawable.back_red_horizontal2_christmas, createdFrom(game.findViewById(R.id.lv1)));
        assertEquals(R.drawable.back_red_horizontal_christmas, createdFrom(game.findViewById(R.id.rv10)));
        // With sound disabled, no media player is created during the deal.
        assertTrue(sounds.isEmpty());
    }

    /** The deal's dialog with the given title, once it shows. */
    private static AlertDialog dialogTitled(Game game, int title) {
        AlertDialog[] found = new AlertDialog[1];
        // Keeps checking the latest dialog until one with the wanted title shows, and fails after
        // ten seconds.
        Host.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && game.getString(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found[0] = (AlertDialog) dialog;
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** Waits for the next deal's layout to show who turned the trump. */
    private static void turnedBy(Game game, int player) {
        // The layout is rebuilt for each deal, so a turner view that is a new object shows the
        // next deal has been laid out.
        View before = game.findViewById(R.id.ptrunfoplayer);
        Host.until(() -> {
            TextView turner = game.findViewById(R.id.ptrunfoplayer);
            return turner != before && turner.getText().toString().equals(game.getPlayerObj(player).getName());
        }, 10000);
    }

    @Test
    public void thePlayerCutsWithTheSeekBarAndTurnsTheTrumpAboveOrBelow() throws Exception {
        Game game = startFromMenu(Game.DIF_EASY);
        dealt(game);

        // Calling StartGame directly begins a new deal over the current one.
        game.StartGame(3); // player 3 starts, so player 1 cuts
        AlertDialog cut = dialogTitled(game, R.string.CutDeck);
        ((SeekBar) cut.findViewById(R.id.seekbar)).setProgress(12);
        // The label follows the seek bar's progress.
        assertEquals("12", ((TextView) cut.findViewById(R.id.seekprogress)).getText().toString());
        cut.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After player 1 cuts, player 3, who starts, turns the trump.
        turnedBy(game, 3);

        game.StartGame(1); // player 1 starts and turns the trump
        // Either answer leaves the trump in player 1's hand, as the assertion below checks.
        dialogTitled(game, R.string.TurnTrump).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        turnedBy(game, 1);
        Card trump = get(game, "trunfo");
        assertTrue(game.getPlayerObj(1).getCartas().contains(trump));
    }

    @Test
    public void theOptionsMenuAndBackAskBeforeGivingUp() {
        Game game = startFromMenu(Game.DIF_EASY);
        dealt(game);

        assertTrue(shadowOf(game).clickMenuItem(R.id.help));
        assertEquals(Instructions.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // The Exit menu item asks before giving up, and No leaves the game running.
        assertTrue(shadowOf(game).clickMenuItem(R.id.Exit));
        AlertDialog giveUp = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.GiveUp), shadowOf(giveUp).getTitle().toString());
        giveUp.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(giveUp.isShowing());
        assertFalse(game.isFinishing());

        // Back asks with the give-up message, and Yes finishes the game.
        game.onBackPressed();
        giveUp = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.GiveUpMsg), shadowOf(giveUp).getMessage().toString());
        giveUp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(game.isFinishing());
    }

    /**
     * Ends a deal with ten tricks, one letter each: W and T are worth 28 points to us (1 and 2) or
     * them (3 and 4), w and t nothing.
     */
    private static AlertDialog endDeal(Game game, String tricks) throws Exception {
        ((Team) get(game, "equipa1")).setScore(0);
        ((Team) get(game, "equipa2")).setScore(0);
        ArrayList<Round> rounds = new ArrayList<>();
        for (char trick : tricks.toCharArray()) {
            Round round = new Round(new Card(game, Card.Naipe.PAUS, Card.Carta.DOIS));
            // Uppercase letters get the card list AH,7H,KH,JH and lowercase ones 5H,2H,3H,4H; the
            // w and t letters differ only in the seat order 1,4,2,3 versus 3,1,4,2.
            round.fromSimpleString(game, Character.isUpperCase(trick) ? "AH,7H,KH,JH" : "5H,2H,3H,4H",
                    Character.toLowerCase(trick) == 'w' ? "1,4,2,3" : "3,1,4,2",
                    game.getPlayerObj(1), game.getPlayerObj(2), game.getPlayerObj(3), game.getPlayerObj(4));
            rounds.add(round);
        }
        // Swaps in the made-up tricks so that GameOver scores them as the deal.
        field("rounds").set(game, rounds);
        game.GameOver();
        Host.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertResult(AlertDialog result, String title, int us, int them) {
        assertEquals(title, shadowOf(result).getTitle().toString());
        assertEquals(us, score(result.getWindow().getDecorView()).getTeam1().getMainScore());
        assertEquals(them, score(result.getWindow().getDecorView()).getTeam2().getMainScore());
    }

    @Test
    public void matchPointsFollowTheDealsAndTheMatchEndsAtItsLength() throws Exception {
        Game game = startFromMenu(Game.DIF_EASY);
        dealt(game);

        assertResult(endDeal(game, "Wwwwwwwwww"), "Victory", 4, 0);
        // Traced: one T gives them 28 while we score 0 but take a trick, under 30, so they get 2;
        // then we score 56 to their 84 and they get 1; 28 to 28 is a tie and nothing changes.
        assertResult(endDeal(game, "Twtttttttt"), "Defeat", 4, 2);
        assertResult(endDeal(game, "WWTTTttttt"), "Defeat", 4, 3);
        assertResult(endDeal(game, "WTtttttttt"), "Tie", 4, 3);
        AlertDialog over = endDeal(game, "Wwwwwwwwww");
        // A deal won with every trick would add 4, yet our total stops at 5 as the match ends.
        assertResult(over, "Game over", 5, 3);
        // (points of the deals won, 56, + 100 a match point ahead) / 5
        assertTrue(shows(over.getWindow().getDecorView(), "+51"));
        over.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(game.isFinishing());
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }
}
