// Stand-in for the Firebase Realtime Database client's Query: a location, optionally narrowed to
// the children whose value at one child key equals a given string.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderBy;
    final String equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    /** Calls the listener once, on the main thread, with the data as it is now. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(this, listener);
    }

    /** onChildAdded for each existing child, then added/changed/removed as writes land. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }

    /** Removes this listener instance where it was added at this same path. */
    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(path, listener);
    }
}
