// Stand-in for the Firebase Realtime Database client's DatabaseError. The in-memory database has
// no access rules and no network, so it never cancels a listener with one.
package com.google.firebase.database;

public class DatabaseError {
    private final String details;

    DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
