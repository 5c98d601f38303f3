// Stand-in for Play Games' AchievementsClient: records the player's unlocks and increments. The
// achievements screen is a plain Intent that the host only records when started.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {

    static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private final String playerId;

    AchievementsClient(String playerId) {
        this.playerId = playerId;
    }

    public void unlock(String achievementId) {
        synchronized (PlayGamesServer.class) {
            PlayGamesServer.unlocked(playerId).add(achievementId);
        }
    }

    /** Adds steps to an incremental achievement. */
    public void increment(String achievementId, int numSteps) {
        synchronized (PlayGamesServer.class) {
            PlayGamesServer.steps(playerId).merge(achievementId, (long) numSteps, Long::sum);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS));
    }
}
