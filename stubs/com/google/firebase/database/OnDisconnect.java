// Stand-in for the Firebase Realtime Database client's OnDisconnect: the write is kept for a
// connection loss, which this in-process database never has, so it is never applied.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class OnDisconnect {
    private final FirebaseDatabase database;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        database.keepOnDisconnect(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> cancel() {
        database.cancelOnDisconnect(path);
        return Tasks.forResult(null);
    }
}
