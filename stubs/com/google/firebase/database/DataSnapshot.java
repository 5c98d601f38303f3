// Stand-in for the Firebase Realtime Database client's DataSnapshot: the data at a location as it
// was when the event or read happened.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object data;

    DataSnapshot(DatabaseReference ref, Object data) {
        this.ref = ref;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getKey() {
        return ref.key();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof Map) {
            for (Map.Entry<String, ?> e : ((Map<String, ?>) data).entrySet()) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    /**
     * The value as the given class, or null when there is no data here. A class is built through
     * its no-arg constructor, then a setter or a field for each key; keys it lacks are skipped.
     */
    public <T> T getValue(Class<T> valueType) {
        return Node.fromData(data, valueType);
    }
}
