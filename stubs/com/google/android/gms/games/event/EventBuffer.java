// Stand-in for Play Games' EventBuffer: loaded events, readable until released.
package com.google.android.gms.games.event;

public interface EventBuffer {
    Event get(int position);

    void release();
}
