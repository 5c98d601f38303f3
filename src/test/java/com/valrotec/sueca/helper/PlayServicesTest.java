/*
 * Checks PlayServices against in-memory Play Games clients for one account that is signed in
 * before each test. The increment cases seed a board and its event, run incrementLeaderboard, and
 * compare the score its callback reports with the board and event read back afterwards. The last
 * test fills the accomplishments outbox and checks when it is sent and that it is then emptied.
 */
package com.valrotec.sueca.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenviza.sueca.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.valrotec.sueca.Host;
import com.valrotec.sueca.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

    private MainActivity activity;
    private GoogleSignInAccount account;
    private LeaderboardsClient boards;
    private EventsClient events;

    @Before
    public void signedIn() {
        Host.reset();
        // An account of its own, so that no other test's Play Games data is read here.
        System.setProperty("sueca.account", "PlayServicesTest");
        // A fresh outbox, so accomplishments left pending by another test are not sent to this
        // account.
        PlayServices.getInstance().mOutbox = new PlayServices.AccomplishmentsOutbox();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The client lookups below read the account that Host.signIn leaves behind, so they must
        // come after it.
        Host.signIn(activity);
        account = GoogleSignIn.getLastSignedInAccount(activity);
        boards = Games.getLeaderboardsClient(activity, account);
        events = Games.getEventsClient(activity, account);
    }

    @After
    public void defaultAccount() {
        System.clearProperty("sueca.account");
    }

    private long event(String id) {
        // The event's total for this account, 0 before any increment; the task is already
        // complete, so getResult needs no wait.
        return events.loadByIds(true, id).getResult().get().get(0).getValue();
    }

    /**
     * Board "b"+id and event "e"+id stand at board and event when a game's points are sent: gives
     * the score reported, then the board and the event as they are after it.
     */
    private long[] increment(LeaderboardsClient client, String id, long board, long event, long points) {
        // Each test uses its own id, so the board starts empty and keeps this score as its best,
        // and the event goes from 0 to event.
        boards.submitScoreImmediate("b" + id, board);
        events.increment("e" + id, (int) event);
        // -1 stays if the callback never runs; -2 marks a reported failure.
        long[] reported = {-1};
        PlayServices.getInstance().incrementLeaderboard(client, client == null ? null : events,
                "b" + id, "e" + id, points, (success, score) -> reported[0] = success ? score : -2);
        Host.idle();
        LeaderboardScore after = boards.loadCurrentPlayerLeaderboardScore("b" + id, 2, 0).getResult().get();
        return new long[]{reported[0], after.getRawScore(), event("e" + id)};
    }

    @Test
    public void withoutClientsNothingIsSentAndZeroIsReported() {
        // Success with score 0 is reported, and board 100 and event 40 stay as they were.
        assertArrayEquals(new long[]{0, 100, 40}, increment(null, "none", 100, 40, 15));
    }

    @Test
    public void pointsTakeTheBoardToAnEventTotalAboveIt() {
        // Event 105 + 15 = 120 exceeds board 100, so the board is raised to 120 and 120 is
        // reported.
        assertArrayEquals(new long[]{120, 120, 120}, increment(boards, "above", 100, 105, 15));
    }

    @Test
    public void pointsBringAnEventTotalBelowTheBoardUpToIt() {
        // Event 50 + 15 = 65 falls short of board 100, so the event is raised to 100 (35 more) and
        // the board's 100 is reported.
        assertArrayEquals(new long[]{100, 100, 100}, increment(boards, "below", 100, 50, 15));
    }

    /**
     * When the event total lands on 0, the points go onto the board instead: 100 + 15 = 115, and
     * the event stays at 0.
     */
    @Test
    public void pointsAddToTheBoardWhenTheEventTotalIsZero() {
        // The event stands at -15 before the game's 15 points are added to it.
        assertArrayEquals(new long[]{115, 115, 0}, increment(boards, "zero", 100, -15, 15));
    }

    @Test
    public void noPointsOnlyReadTheBoardBack() {
        // Zero points send nothing: the board's 100 is reported, and the event stays at 40
        // although it is below the board.
        assertArrayEquals(new long[]{100, 100, 40}, increment(boards, "nopoints", 100, 40, 0));
    }

    @SuppressWarnings("unchecked")
    private <T> T server(String what) throws ReflectiveOperationException {
        // PlayGamesServer is package-private, so its static per-player accessors are reached by
        // reflection; each returns the live collection for this account's id.
        Method method = Class.forName("com.google.android.gms.games.PlayGamesServer").getDeclaredMethod(what, String.class);
        method.setAccessible(true);
        return (T) method.invoke(null, account.getId());
    }

    @Test
    public void accomplishmentsWaitForBothClientsThenGoOutOnce() throws Exception {
        AchievementsClient achievements = Games.getAchievementsClient(activity, account);
        PlayServices.AccomplishmentsOutbox outbox = PlayServices.getInstance().mOutbox;
        outbox.mGamesEasySteps = 2;
        outbox.mGamesHardSteps = 1;
        outbox.mGameHard8 = true;
        outbox.mRoundEasy = true;
        outbox.mScore4Hard = true;

        PlayServices.getInstance().submitAccomplishments(events, null, activity);
        assertEquals(2, outbox.mGamesEasySteps);
        assertTrue(outbox.mGameHard8);
        assertEquals(0, event(activity.getString(R.string.event_easy_game_won)));

        PlayServices.getInstance().submitAccomplishments(events, achievements, activity);
        // The second call must add nothing, since the first one emptied the outbox.
        PlayServices.getInstance().submitAccomplishments(events, achievements, activity);
        assertEquals(2, event(activity.getString(R.string.event_easy_game_won)));
        assertEquals(1, event(activity.getString(R.string.event_hard_game_won)));
        Map<String, Long> steps = server("steps");
        assertEquals(2L, (long) steps.get(activity.getString(R.string.achievement_won_100_easy_games)));
        assertEquals(1L, (long) steps.get(activity.getString(R.string.achievement_won_10_hard_games)));
        // The 1000-games achievement counts easy and hard wins alike: 2 + 1 = 3 steps.
        assertEquals(3L, (long) steps.get(activity.getString(R.string.achievement_won_1000_games)));
        Set<String> unlocked = server("unlocked");
        assertEquals(Set.of(activity.getString(R.string.achievement_won_1_game_in_hard_8_rounds),
                activity.getString(R.string.achievement_won_1_round_in_easy),
                activity.getString(R.string.achievement_scored_4_points_in_a_hard_round)), unlocked);
        assertEquals(0, outbox.mGamesEasySteps + outbox.mGamesHardSteps);
        assertFalse(outbox.mGameHard8 || outbox.mRoundEasy || outbox.mScore4Hard);
    }
}
