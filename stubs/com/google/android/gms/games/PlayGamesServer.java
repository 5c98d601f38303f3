// Part of the stand-in for Play Games: the server's data, per player id, kept in memory for the
// process. Callers hold the class lock while they read or change it.
package com.google.android.gms.games;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class PlayGamesServer {

    /** A player's best score on each leaderboard. */
    private static final Map<String, Map<String, Long>> BEST_SCORES = new HashMap<>();
    /** A player's total for each event. */
    private static final Map<String, Map<String, Long>> EVENT_VALUES = new HashMap<>();
    /** A player's unlocked achievements. */
    private static final Map<String, Set<String>> UNLOCKED = new HashMap<>();
    /** A player's steps on each incremental achievement. */
    private static final Map<String, Map<String, Long>> ACHIEVEMENT_STEPS = new HashMap<>();

    private PlayGamesServer() {
    }

    private static <V> V of(Map<String, V> byPlayer, String playerId, V empty) {
        V value = byPlayer.get(playerId);
        if (value == null) {
            value = empty;
            byPlayer.put(playerId, value);
        }
        return value;
    }

    static Map<String, Long> scores(String playerId) {
        return of(BEST_SCORES, playerId, new HashMap<>());
    }

    static Map<String, Long> events(String playerId) {
        return of(EVENT_VALUES, playerId, new HashMap<>());
    }

    static Set<String> unlocked(String playerId) {
        return of(UNLOCKED, playerId, new LinkedHashSet<>());
    }

    static Map<String, Long> steps(String playerId) {
        return of(ACHIEVEMENT_STEPS, playerId, new HashMap<>());
    }
}
