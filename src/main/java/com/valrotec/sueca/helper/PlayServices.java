/*
 * Sends game results to Google Play Games achievements, events and leaderboards through one shared
 * instance. Game code records pending results in the public outbox, and submitAccomplishments
 * later sends each pending item through the supplied clients and clears it, so the outbox is the
 * state shared between recording and sending. incrementLeaderboard chains two asynchronous loads,
 * first the player's leaderboard score and then the event total, and reconciles them before
 * reporting a score to its listener. submitEvent is the common path for event increments. Nothing
 * is sent while a needed client is null.
 */
package com.valrotec.sueca.helper;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenviza.sueca.R;

public class PlayServices {

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static PlayServices mInstance = null;

    /**
     * Synchronized so that two threads making the first call concurrently still create only one
     * instance.
     */
    public static synchronized PlayServices getInstance() {
        if (mInstance == null) {
            mInstance = new PlayServices();
        }
        return mInstance;
    }

    /**
     * Protected, so code outside this package and its subclasses must go through getInstance.
     */
    protected PlayServices() {
    }

    /**
     * Pending results waiting to be sent; callers write these fields directly, and
     * submitAccomplishments resets each one after sending it.
     */
    public AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();

    /**
     * Each boolean marks one achievement waiting to be unlocked; the two step counters add up the
     * games won on each difficulty since the last submit.
     */
    public static class AccomplishmentsOutbox {
        public boolean mRoundEasy = false;
        public boolean mRoundHard = false;
        public boolean mGameEasy5 = false;
        public boolean mGameHard5 = false;
        public boolean mGameEasy8 = false;
        public boolean mGameHard8 = false;
        public boolean mGameEasy10 = false;
        public boolean mGameHard10 = false;
        public boolean mScore2Easy = false;
        public boolean mScore2Hard = false;
        public boolean mScore4Easy = false;
        public boolean mScore4Hard = false;
        public int mGamesEasySteps = 0;
        public int mGamesHardSteps = 0;
    }

    /**
     * If either client is null, nothing is sent and the outbox is kept as it is, so its items wait
     * for a later call with both clients. Requests are not awaited or checked: an item is cleared
     * as soon as its request is issued. Example: mGamesEasySteps 3 and mGameEasy5 true give one
     * event increment of 3, three achievement increments of 3 and one unlock, and then both fields
     * are reset.
     */
    public void submitAccomplishments(
            EventsClient eventsClient,
            AchievementsClient achievementsClient,
            Context context
    ) {
        if (eventsClient != null && achievementsClient != null) {
            // Only a positive count is sent; a count of zero skips the event and all three
            // increments.
            if (PlayServices.getInstance().mOutbox.mGamesEasySteps > 0) {
                submitEvent(eventsClient, context.getString(R.string.event_easy_game_won), PlayServices.getInstance().mOutbox.mGamesEasySteps);

                // Achievements
                achievementsClient.increment(context.getString(R.string.achievement_won_10_easy_games), PlayServices.getInstance().mOutbox.mGamesEasySteps);
                achievementsClient.increment(context.getString(R.string.achievement_won_100_easy_games), PlayServices.getInstance().mOutbox.mGamesEasySteps);
                // This total-wins achievement is also incremented from the hard count below, so it
                // counts easy and hard wins together.
                achievementsClient.increment(context.getString(R.string.achievement_won_1000_games), PlayServices.getInstance().mOutbox.mGamesEasySteps);

                // Reset only after sending, so wins recorded later start again from zero.
                PlayServices.getInstance().mOutbox.mGamesEasySteps = 0;
            }
            if (PlayServices.getInstance().mOutbox.mGamesHardSteps > 0) {
                submitEvent(eventsClient, context.getString(R.string.event_hard_game_won), PlayServices.getInstance().mOutbox.mGamesHardSteps);

                // Achievements
                achievementsClient.increment(context.getString(R.string.achievement_won_10_hard_games), PlayServices.getInstance().mOutbox.mGamesHardSteps);
                achievementsClient.increment(context.getString(R.string.achievement_won_100_hard_games), PlayServices.getInstance().mOutbox.mGamesHardSteps);
                achievementsClient.increment(context.getString(R.string.achievement_won_1000_games), PlayServices.getInstance().mOutbox.mGamesHardSteps);

                PlayServices.getInstance().mOutbox.mGamesHardSteps = 0;
            }

            // Achievements Easy & Hard complete game in rounds < x
            if (PlayServices.getInstance().mOutbox.mGameEasy5) {
                achievementsClient.unlock(context.getString(R.string.achievement_won_1_game_in_easy_5_rounds));
                PlayServices.getInstance().mOutbox.mGameEasy5 = false;
            }
            if (PlayServices.getInstance().mOutbox.mGameHard5) {
                achievementsClient.unlock(context.getString(R.string.achievement_won_1_game_in_hard_5_rounds));
                PlayServices.getInstance().mOutbox.mGameHard5 = false;
            }
            if (PlayServices.getInstance().mOutbox.mGameEasy8) {
                achievementsClient.unlock(context.getString(R.string.achievement_won_1_game_in_easy_8_rounds));
                PlayServices.getInstance().mOutbox.mGameEasy8 = false;
            }
            if (PlayServices.getInstance().mOutbox.mGameHard8) {
                achievementsClient.unlock(context.getString(R.string.achievement_won_1_game_in_hard_8_rounds));
                PlayServices.getInstance().mOutbox.mGameHard8 = false;
            }
            if (PlayServices.getInstance().mOutbox.mGameEasy10) {
                achievementsClient.unlock(context.getString(R.string.achievement_won_1_game_in_easy_10_rounds));
                PlayServices.getInstance().mOutbox.mGameEasy10 = false;
            }
            if (PlayServices.getInstance().mOutbox.mGameHard10) {
                achievementsClient.unlock(context.getString(R.string.achievement_won_1_game_in_hard_10_rounds));
                PlayServices.getInstance().mOutbox.mGameHard10 = false;
            }

            // Achievements Easy & Hard round
            if (PlayServices.getInstance().mOutbox.mRoundEasy) {
                achievementsClient.unlock(context.getString(R.string.achievement_won_1_round_in_easy));
                PlayServices.getInstance().mOutbox.mRoundEasy = false;
            }
            if (PlayServices.getInstance().mOutbox.mRoundHard) {
                achievementsClient.unlock(context.getString(R.string.achievement_won_1_round_in_hard));
                PlayServices.getInstance().mOutbox.mRoundHard = false;
            }

            // Achievements Easy & Hard points scored in a round
            if (PlayServices.getInstance().mOutbox.mScore2Easy) {
                achievementsClient.unlock(context.getString(R.string.achievement_scored_2_points_in_an_easy_round));
                PlayServices.getInstance().mOutbox.mScore2Easy = false;
            }
            if (PlayServices.getInstance().mOutbox.mScore2Hard) {
                achievementsClient.unlock(context.getString(R.string.achievement_scored_2_points_in_a_hard_round));
                PlayServices.getInstance().mOutbox.mScore2Hard = false;
            }
            if (PlayServices.getInstance().mOutbox.mScore4Easy) {
                achievementsClient.unlock(context.getString(R.string.achievement_scored_4_points_in_an_easy_round));
                PlayServices.getInstance().mOutbox.mScore4Easy = false;
            }
            if (PlayServices.getInstance().mOutbox.mScore4Hard) {
                achievementsClient.unlock(context.getString(R.string.achievement_scored_4_points_in_a_hard_round));
                PlayServices.getInstance().mOutbox.mScore4Hard = false;
            }
        }
    }

    /**
     * Reports through the listener, which runs asynchronously after this method returns whenever a
     * client is present; if either client is null, the listener is called at once with 0. Every
     * call shown passes true as success, so the score argument is the only result.
     */
    public void incrementLeaderboard(
            LeaderboardsClient leaderboardsClient,
            EventsClient eventsClient,
            String leaderboardId,
            String eventId,
            long gamePoints,
            OnIncrementLeaderboardListener listener
    ) {
        if (leaderboardsClient == null || eventsClient == null) {
            if (listener != null) {
                listener.onIncrementLeaderboardComplete(true, 0);
            }
            return;
        }

        // With positive points, the event is incremented before either value is read back, and the
        // two loads run in sequence: leaderboard first, then event.
        if (gamePoints > 0) {
            submitEvent(eventsClient, eventId, gamePoints);
            leaderboardsClient.loadCurrentPlayerLeaderboardScore(leaderboardId, 2, 0).addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                @Override
                public void onComplete(Task<AnnotatedData<LeaderboardScore>> task) {
                    final long leaderboardScore;
                    // A failed or empty leaderboard load counts as 0, so the reconciliation below
                    // still runs.
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().get() != null) {
                        leaderboardScore = task.getResult().get().getRawScore();
                    } else {
                        leaderboardScore = 0;
                    }

                    // The true flag forces a fresh load from the server instead of a cached value.
                    eventsClient.loadByIds(true, eventId).addOnCompleteListener(eventTask -> {
                        if (eventTask.isSuccessful() && eventTask.getResult() != null && eventTask.getResult().get() != null) {
                            // Only the first entry of the buffer is read, the event requested by
                            // eventId.
                            Event event = eventTask.getResult().get().get(0);
                            if (event.getValue() > 0) {
                                // When the event is at or above the leaderboard, the event total
                                // is posted. Example: leaderboard 100, event 130, so 130 is
                                // submitted and reported.
                                if (event.getValue() >= leaderboardScore) {
                                    Log.d("log", "event > board - e=" + String.valueOf(event.getValue()) + " b=" + String.valueOf(leaderboardScore));
                                    // submit event score to the leaderboard
                                    leaderboardsClient.submitScoreImmediate(leaderboardId, event.getValue());
                                    if (listener != null) {
                                        listener.onIncrementLeaderboardComplete(true, event.getValue());
                                    }
                                } else {
                                    // When the event is behind, it is raised to match. Example:
                                    // leaderboard 100, event 80, so the event is incremented by 20
                                    // and 100 is reported; the leaderboard and the game points are
                                    // left alone.
                                    Log.d("log", "event < board - e=" + String.valueOf(event.getValue()) + " b=" + String.valueOf(leaderboardScore));
                                    // submit the missing leaderboard score to the event
                                    submitEvent(eventsClient, eventId, (leaderboardScore - event.getValue()));
                                    if (listener != null) {
                                        listener.onIncrementLeaderboardComplete(true, leaderboardScore);
                                    }
                                }
                            } else {
                                // An event value of 0 or below falls back to adding the points to
                                // the leaderboard. Example: leaderboard 100, gamePoints 30, so 130
                                // is submitted and reported.
                                Log.d("log", "event not loaded - publish=" + String.valueOf(leaderboardScore + gamePoints));
                                // no event loaded, submit leaderboard + game score
                                final long submitScore = (leaderboardScore + gamePoints);
                                leaderboardsClient.submitScoreImmediate(leaderboardId, submitScore);
                                if (listener != null) {
                                    listener.onIncrementLeaderboardComplete(true, submitScore);
                                }
                            }
                            // Frees the event buffer, so every read of event has to happen before
                            // this line.
                            eventTask.getResult().get().release();
                        } else if (listener != null) {
                            // A failed or empty event load reports the leaderboard score.
                            listener.onIncrementLeaderboardComplete(true, leaderboardScore);
                        }

                    });
                }
            });
        } else {
            // With zero or negative points, no event is sent; the stored leaderboard score is only
            // read back, or 0 if the load fails or is empty.
            leaderboardsClient.loadCurrentPlayerLeaderboardScore(leaderboardId, 2, 0).addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                @Override
                public void onComplete(Task<AnnotatedData<LeaderboardScore>> task) {
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().get() != null) {
                        long leaderboardScore = task.getResult().get().getRawScore();
                        // no game points, just fetch the play service points back
                        if (listener != null) {
                            listener.onIncrementLeaderboardComplete(true, leaderboardScore);
                        }
                    } else {
                        if (listener != null) {
                            listener.onIncrementLeaderboardComplete(true, 0);
                        }
                    }
                }
            });
        }
    }

    public interface OnIncrementLeaderboardListener {
        void onIncrementLeaderboardComplete(boolean success, long score);
    }

    /**
     * A null client is ignored. The value is narrowed to int by the cast, so a value beyond int
     * range wraps.
     */
    public void submitEvent(EventsClient client, String eventId, long value) {
        if (client != null) {
            client.increment(eventId, (int) value);
        }
    }

    /**
     * Reward window flag and points for each mode, which default to no window and zero points.
     */
    static class QuestReward {
        boolean showRewardWindow = false;
        int rewardOnlinePoints = 0;
        int rewardEasyPoints = 0;
        int rewardHardPoints = 0;
    }


}
