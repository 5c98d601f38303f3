// Stand-in for Play Games' LeaderboardsClient: keeps the player's best submitted score per
// leaderboard. The leaderboard screens are plain Intents that the host only records when started.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {

    static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
    static final String EXTRA_TIME_SPAN = "com.google.android.gms.games.LEADERBOARD_TIME_SPAN";

    private final String playerId;

    LeaderboardsClient(String playerId) {
        this.playerId = playerId;
    }

    /**
     * The player's best score on the board, or null inside when the player has none. Scores are
     * kept for all time only, so every time span and collection gives that best score.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(
            String leaderboardId, int timeSpan, int collection) {
        Long best;
        synchronized (PlayGamesServer.class) {
            best = PlayGamesServer.scores(playerId).get(leaderboardId);
        }
        LeaderboardScore score = best == null ? null : () -> best;
        return Tasks.forResult(new AnnotatedData<>(score));
    }

    /** Keeps the score if it beats the player's best on this board. */
    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        synchronized (PlayGamesServer.class) {
            PlayGamesServer.scores(playerId).merge(leaderboardId, score, Math::max);
        }
        return Tasks.forResult(null);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_VIEW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan) {
        Intent intent = new Intent(ACTION_VIEW_LEADERBOARDS);
        intent.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        intent.putExtra(EXTRA_TIME_SPAN, timeSpan);
        return Tasks.forResult(intent);
    }
}
