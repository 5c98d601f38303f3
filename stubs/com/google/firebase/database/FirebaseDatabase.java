// Stand-in for the Firebase Realtime Database client: an in-memory database shared by the process.
// The tree is held as immutable nodes (a TreeMap of children in key order, or a String, Long,
// Double or Boolean leaf); a write builds new maps along its path, so a snapshot is just a
// reference. Listeners are called on the main thread after the write, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** The root node; null when the database is empty. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    /** Writes kept by OnDisconnect, by path; never applied, as this process never disconnects. */
    private final Map<String, Object> onDisconnectWrites = new LinkedHashMap<>();
    private long lastPushTime;
    private long pushCount;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Node.parsePath(path));
    }

    /** A child listener attached to a query, until it is removed. */
    private static final class Registration {
        final Query query;
        final ChildEventListener listener;
        volatile boolean active = true;

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    synchronized Task<Void> write(List<String> path, Object value) {
        Object data = Node.toData(value);
        List<Map<String, Object>> before = new ArrayList<>();
        for (Registration reg : registrations) {
            before.add(related(reg.query.path, path) ? children(reg.query) : null);
        }
        root = Node.with(root, path, 0, data);
        for (int i = 0; i < registrations.size(); i++) {
            if (before.get(i) != null) {
                raiseChildEvents(registrations.get(i), before.get(i), children(registrations.get(i).query));
            }
        }
        // Completes after the events of this write have been delivered, as a server ack would.
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        post(() -> done.setResult(null));
        return done.getTask();
    }

    synchronized void keepOnDisconnect(List<String> path, Object value) {
        onDisconnectWrites.put(String.join("/", path), Node.toData(value));
    }

    /** Drops the kept writes at the path and under it. */
    synchronized void cancelOnDisconnect(List<String> path) {
        String at = String.join("/", path);
        onDisconnectWrites.keySet().removeIf(key -> key.equals(at) || key.startsWith(at + "/"));
    }

    synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        lastPushTime = now;
        pushCount++;
        return encode(now, 8) + encode(pushCount, 12);
    }

    private static String encode(long value, int length) {
        char[] out = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            out[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(out);
    }

    synchronized void readOnce(Query query, ValueEventListener listener) {
        Map<String, Object> matched = children(query);
        Object data = query.orderBy == null ? Node.get(root, query.path) : (matched.isEmpty() ? null : matched);
        DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, query.path), data);
        post(() -> listener.onDataChange(snapshot));
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration reg = new Registration(query, listener);
        registrations.add(reg);
        raiseChildEvents(reg, new LinkedHashMap<>(), children(query));
    }

    synchronized void removeChildListener(List<String> path, ChildEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration reg = it.next();
            if (reg.listener == listener && reg.query.path.equals(path)) {
                reg.active = false;
                it.remove();
            }
        }
    }

    /** True when a write at one path can change what is at the other. */
    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** The query's children in order: all of them, or those whose child value equals the query's. */
    private Map<String, Object> children(Query query) {
        Map<String, Object> result = new LinkedHashMap<>();
        Object node = Node.get(root, query.path);
        if (node instanceof Map) {
            for (Map.Entry<String, ?> e : ((Map<String, ?>) node).entrySet()) {
                if (query.orderBy == null
                        || Objects.equals(Node.get(e.getValue(), Node.parsePath(query.orderBy)), query.equalTo)) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }

    private void raiseChildEvents(Registration reg, Map<String, Object> before, Map<String, Object> after) {
        List<String> keys = new ArrayList<>(after.keySet());
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot snap = snapshot(reg.query.path, e.getKey(), e.getValue());
                post(() -> {
                    if (reg.active) reg.listener.onChildRemoved(snap);
                });
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String previous = i == 0 ? null : keys.get(i - 1);
            DataSnapshot snap = snapshot(reg.query.path, key, after.get(key));
            if (!before.containsKey(key)) {
                post(() -> {
                    if (reg.active) reg.listener.onChildAdded(snap, previous);
                });
            } else if (!before.get(key).equals(after.get(key))) {
                post(() -> {
                    if (reg.active) reg.listener.onChildChanged(snap, previous);
                });
            }
        }
    }

    private DataSnapshot snapshot(List<String> parent, String key, Object data) {
        List<String> path = new ArrayList<>(parent);
        path.add(key);
        return new DataSnapshot(new DatabaseReference(this, path), data);
    }
}
