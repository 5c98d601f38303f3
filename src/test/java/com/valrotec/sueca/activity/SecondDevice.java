package com.valrotec.sueca.activity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.valrotec.sueca.Host;
import com.valrotec.sueca.model.DBMessage;
import com.valrotec.sueca.model.DBProfile;
import com.valrotec.sueca.model.DBSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The other device at a table: writes into the database what its Firebase helper would write and
 * reads, once each and in order, the messages sent to it (deleting each, as its helper does).
 */
final class SecondDevice implements ChildEventListener {
    final String uid;
    final String name;
    final List<String> inbox = new ArrayList<>();
    String table;

    SecondDevice(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** The value stored at the path now, as plain maps and leaves. */
    static Object read(String path) {
        Object[] value = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Host.idle();
        return value[0];
    }

    /** Opens a table of its own, as its createSession does. */
    String open(boolean isPublic) {
        DBSession session = new DBSession();
        session.setAccessCode(isPublic ? "11111" : "22222");
        session.setDisplayName(name);
        session.setSessionId(uid);
        session.setStatus(isPublic ? "open_public_5" : "open_private_5");
        ref("sessions/" + uid).setValue(session);
        join(uid);
        return session.getAccessCode();
    }

    /** Its participant entry at the table, then its message queue listened to. */
    void join(String sessionId) {
        table = sessionId;
        DatabaseReference entry = ref("sessions/" + table + "/participants/" + uid);
        entry.setValue(new DBProfile(uid, name, ""));
        entry.child("joinedAt").setValue(ServerValue.TIMESTAMP);
        ref("sessions/" + table + "/messages/" + uid).addChildEventListener(this);
        Host.idle();
    }

    void send(String recipient, String content) {
        ref("sessions/" + table + "/messages/" + recipient).push().setValue(new DBMessage(uid, content));
    }

    /** Its participant entry removed, as its exitSession does. */
    void leave() {
        ref("sessions/" + table + "/participants/" + uid).setValue(null);
        ref("sessions/" + table + "/messages/" + uid).removeEventListener(this);
        Host.idle();
    }

    @Override
    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        inbox.add(snapshot.getValue(DBMessage.class).getContent());
        snapshot.getRef().setValue(null);
    }

    @Override
    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
    }

    @Override
    public void onChildRemoved(DataSnapshot snapshot) {
    }

    @Override
    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }
}
