// Stand-in for Play Games' Event: an event's total for the player.
package com.google.android.gms.games.event;

public interface Event {
    long getValue();
}
