// Stand-in for Play Games' EventsClient: each event keeps the player's running total.
package com.google.android.gms.games;

import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class EventsClient {

    private final String playerId;

    EventsClient(String playerId) {
        this.playerId = playerId;
    }

    public void increment(String eventId, int incrementAmount) {
        synchronized (PlayGamesServer.class) {
            PlayGamesServer.events(playerId).merge(eventId, (long) incrementAmount, Long::sum);
        }
    }

    /** One Event per id, in the order asked, with the player's total (0 before any increment). */
    public Task<AnnotatedData<EventBuffer>> loadByIds(boolean forceReload, String... eventIds) {
        // forceReload is ignored here and the task comes back already complete; the real client
        // loads asynchronously and uses forceReload to skip its cache.
        List<Event> events = new ArrayList<>();
        synchronized (PlayGamesServer.class) {
            for (String id : eventIds) {
                long value = PlayGamesServer.events(playerId).getOrDefault(id, 0L);
                events.add(() -> value);
            }
        }
        EventBuffer buffer = new EventBuffer() {
            private boolean released;

            @Override
            public Event get(int position) {
                if (released) throw new IllegalStateException("EventBuffer already released");
                return events.get(position);
            }

            @Override
            public void release() {
                released = true;
            }
        };
        return Tasks.forResult(new AnnotatedData<>(buffer));
    }
}
