// Stand-in for the Firebase Realtime Database client's DatabaseReference: a path in the
// in-memory database of this process.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Node.parsePath(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** A child with a new unique key; later keys sort after earlier ones. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /**
     * Replaces the value here: an object becomes a map through its public getters, ServerValue.TIMESTAMP
     * the current time, and null deletes the node.
     */
    public Task<Void> setValue(Object value) {
        return database.write(path, value);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }
}
