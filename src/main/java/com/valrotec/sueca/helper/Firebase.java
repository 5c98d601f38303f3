/*
 * Matches players into two-person game sessions stored under a sessions node of the Realtime
 * Database and relays messages between them. The current session, the local profile and the joined
 * participants live in static fields shared by every caller. initialize must run first to set the
 * status listener and an empty participant set. findSession, joinSession or createSession then
 * attach two child listeners through setEventListeners, and their events reach the app through
 * SessionStatusListener. The owner, whose uid is the session key, marks the session closed and
 * drops extra participants once two have joined, while exitSession undoes this user's writes and
 * listeners. Analytics events are logged along the way once initializeAnalytics has run.
 */
package com.valrotec.sueca.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.valrotec.sueca.model.DBMessage;
import com.valrotec.sueca.model.DBProfile;
import com.valrotec.sueca.model.DBSession;

import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Set;

public class Firebase {

    /**
     * Error codes passed to onJoinFailure: a database read or write failure, no session matching
     * the access code, and no signed-in user.
     */
    private static final int ERROR_DATABASE = 0;
    private static final int ERROR_TABLE_NOT_FOUND = 1;
	private static final int ERROR_UNAUTHORIZED = 2;

    /**
     * The participant count at which the owner closes the session. Members past this count, in
     * insertion order, are removed.
     */
    private static final int MAX_PARTICIPANTS = 2;

    private static FirebaseAnalytics mAnalytics;
	private static SessionStatusListener currentSessionListener;
    private static DBProfile mProfile;
	private static DBSession mSession;

    /**
     * Insertion-ordered, so the first two participants seen are the ones kept when the owner trims
     * extras. It is null until initialize runs.
     */
    private static LinkedHashSet<DBProfile> mParticipants;

    /**
     * Listens on this user's own message queue. Each message is deleted from the database right
     * after it is read, so it is handled once and the queue stays short. Messages that arrive
     * while no session listener is set are left in place.
     */
    private static ChildEventListener messageListener = new ChildEventListener() {
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            Log.d("messageListener", "onChildAdded");

            if(currentSessionListener != null) {
                DBMessage message = dataSnapshot.getValue(DBMessage.class);
                dataSnapshot.getRef().setValue(null);

                currentSessionListener.onNewMessage(message);
            }
        }

        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            Log.d("messageListener", "onChildChanged");
        }

        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            Log.d("messageListener", "onChildRemoved");
        }

        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            Log.d("messageListener", "onChildMoved");
        }

        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.d("messageListener", databaseError.getDetails());
        }
    };

    /**
     * Mirrors the session's participants node into mParticipants. Additions and removals both
     * rerun checkParticipants before the app is told.
     */
    private static ChildEventListener participantListener = new ChildEventListener() {
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            Log.d("participantListener", "onChildAdded");

            if(currentSessionListener != null) {
                DBProfile profile = dataSnapshot.getValue(DBProfile.class);
                if (profile != null) {
                    mParticipants.add(profile);
                    checkParticipants();
                    currentSessionListener.onParticipantJoined(profile);
                }
            }
        }

        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            Log.d("participantListener", "onChildChanged");
        }

        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            Log.d("participantListener", "onChildRemoved");

            if(currentSessionListener != null) {
                DBProfile profile = dataSnapshot.getValue(DBProfile.class);
                if (profile != null) {
                    mParticipants.remove(profile);
                    checkParticipants();
                    currentSessionListener.onParticipantLeft(profile);

                    // With fewer than two participants left, only the local state is dropped, and
                    // onSessionClosed follows onParticipantLeft. No database node is touched here.
                    if(mParticipants.size() < 2) {
                        mSession = null;
                        mParticipants.clear();
                        currentSessionListener.onSessionClosed();
                    }
                }
            }
        }

        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            Log.d("participantListener", "onChildMoved");
        }

        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.d("participantListener", databaseError.getDetails());
        }
    };

    /**
     * destroy runs first, while the old session is still known, so its entries and listeners are
     * removed before the new listener, empty participant set and profile replace them.
     */
    public static void initialize(DBProfile profile, SessionStatusListener listener) {
        destroy();
		
		currentSessionListener = listener;
        mParticipants = new LinkedHashSet<>();
        mSession = null;
		mProfile = profile;
    }

    public static void destroy() {
        exitSession();
    }
	
	public static void initializeAnalytics(Context context) {
		mAnalytics = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Quietly drops events until initializeAnalytics has stored an instance.
	 */
	public static void logEvent(String eventName, Bundle params) {
		if(mAnalytics != null) {
			mAnalytics.logEvent(eventName, params);
		}
	}

	/**
	 * Wraps a single string under the parameter name detail.
	 */
	public static void logEvent(String eventName, String detailParam) {
		Bundle params = new Bundle();
		params.putString("detail", detailParam);
		logEvent(eventName, params);
	}
    
    /**
     * Writes the profile under participants, keyed by uid, then stamps joinedAt with the server
     * time. It also registers a disconnect write that removes the entry if the connection drops,
     * which fires onChildRemoved for the other clients. It does nothing without a signed-in user,
     * a profile and a session.
     */
    private static void addParticipantToSession(DBSession session, DBProfile profile) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null && profile != null && session != null) {

            logEvent("addParticipantToSession", profile.toString() + " " + session.toString());

			FirebaseDatabase database = FirebaseDatabase.getInstance();
            database.getReference("sessions").child(session.getSessionId()).child("participants").child(profile.getUid()).setValue(profile);
            database.getReference("sessions").child(session.getSessionId()).child("participants").child(profile.getUid()).child("joinedAt").setValue(ServerValue.TIMESTAMP);
            database.getReference("sessions").child(session.getSessionId()).child("participants").child(profile.getUid()).onDisconnect().setValue(null);
        }
    }

    /**
     * Runs after every participant addition or removal, but only acts for the owner.
     */
    private static void checkParticipants() {
	    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

	    if(currentUser != null && mSession != null && mParticipants != null) {
            // only the session owner closes the session and kicks extra players
            if (mSession.getSessionId().equals(currentUser.getUid())) {

                // Example: with participants A, B and C arriving in that order, A and B bring the
                // count to two. The status then becomes closed_5, so findSession's open_public_5
                // query no longer returns this session, and onSessionReady follows. When C arrives
                // the count is three, the status is written again, and after that write C, the
                // third in order, is removed.
                if(mParticipants.size() >= MAX_PARTICIPANTS) {
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    database.getReference("sessions").child(mSession.getSessionId()).child("status").setValue("closed_5").addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (mParticipants.size() > MAX_PARTICIPANTS) {
                                LinkedHashSet<DBProfile> participantsToKick = new LinkedHashSet<>();

                                // Entries whose position, counted from one, exceeds
                                // MAX_PARTICIPANTS are collected first and removed in a second
                                // loop, because removing from mParticipants while iterating over
                                // it would throw ConcurrentModificationException.
                                int participantCount = 1;
                                for (DBProfile participant : mParticipants) {
                                    if (participantCount > MAX_PARTICIPANTS) {
                                        participantsToKick.add(participant);
                                    }

                                    participantCount++;
                                }

                                for (DBProfile kickedPlayer : participantsToKick) {
                                    if(kickedPlayer != null && kickedPlayer.getUid() != null && mSession != null) {
                                        mParticipants.remove(kickedPlayer);
                                        logEvent("kick_extra_player", kickedPlayer.toString() + " " + mSession.toString());
                                        // Deleting the database entry also fires onChildRemoved on
                                        // every listening client, including this one.
                                        database.getReference("sessions").child(mSession.getSessionId()).child("participants").child(kickedPlayer.getUid()).setValue(null);
                                    }
                                }
                            }

                            // onSessionReady runs after each completed status write, including the
                            // one that leads to a kick, as long as a session is still set. The
                            // task's success is not checked.
                            if (currentSessionListener != null && mSession != null) {
                                currentSessionListener.onSessionReady();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Joins the first open public session the query returns, or creates a public one when none
     * exists. Without a signed-in user it does nothing and calls no listener.
     */
    public static void findSession() {
	    final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
	    if(currentUser != null) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();

            // clean up any old data before querying for sessions
            database.getReference("sessions").child(currentUser.getUid()).setValue(null);

            // A one-shot read filtered on status, so only sessions still marked open_public_5 are
            // candidates.
            database.getReference("sessions").orderByChild("status").equalTo("open_public_5").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()) {
                        Log.d("findSession", "Session found, initiating join...");

                        // Returns after the first child that deserializes. If every child yields
                        // null, the loop ends with no listener call at all.
                        for(DataSnapshot sessionNode : dataSnapshot.getChildren()) {
                            DBSession session = sessionNode.getValue(DBSession.class);
                            if (session != null) {
                                mSession = session;

                                logEvent("join_public_session", currentUser.toString() + " " + mSession.toString());

                                addParticipantToSession(session, mProfile);
                                setEventListeners(session.getSessionId());

                                if (currentSessionListener != null) {
                                    currentSessionListener.onJoinSuccess(session);
                                }

                                return;
                            }
                        }
                    } else {
                        Log.d("findSession", "Table not found, creating new...");
                        createSession(true);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.d("joinSession", databaseError.getDetails());

                    logEvent("find_session_failed", databaseError.getDetails());

                    if(currentSessionListener != null) {
                        currentSessionListener.onJoinFailure(ERROR_DATABASE);
                    }
                }
            });
        }
    }
    
    /**
     * Looks up a session by its searchKey, which is the access code with _5 appended, so code
     * 12345 queries 12345_5. Unlike findSession, a missing match reports ERROR_TABLE_NOT_FOUND
     * instead of creating a session.
     */
    public static void joinSession(final String accessCode) {
	    final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
	    if(currentUser != null) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();

            // clean up any old data before querying for sessions
            database.getReference("sessions").child(currentUser.getUid()).setValue(null);

            database.getReference("sessions").orderByChild("searchKey").equalTo(accessCode + "_5").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        Log.d("joinSession", "Table found, initiating join...");

                        for(DataSnapshot sessionNode : dataSnapshot.getChildren()) {
                            DBSession session = sessionNode.getValue(DBSession.class);
                            String sessionKey = sessionNode.getKey();
                            // Children that fail to deserialize or lack a key are skipped. If none
                            // qualifies, control falls through to the failure report below.
                            if (session != null && sessionKey != null) {
                                mSession = session;

                                logEvent("join_private_session", currentUser.toString() + " " + mSession.toString());

                                addParticipantToSession(session, mProfile);
                                setEventListeners(session.getSessionId());

                                if (currentSessionListener != null) {
                                    currentSessionListener.onJoinSuccess(session);
                                }

                                return;
                            }
                        }
                    }

                    logEvent("join_session_failed", currentUser.toString() + " " + accessCode);

                    Log.d("joinSession", "Table not found.");
                    if(currentSessionListener != null) {
                        currentSessionListener.onJoinFailure(ERROR_TABLE_NOT_FOUND);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.d("joinSession", databaseError.getDetails());

                    logEvent("join_session_failed", databaseError.getDetails());

                    if(currentSessionListener != null) {
                        currentSessionListener.onJoinFailure(ERROR_DATABASE);
                    }
                }
            });
        }
    }

    /**
     * The session is keyed by this user's uid, so its id equals the owner's uid. checkParticipants
     * relies on this to recognise the owner.
     */
    public static void createSession(boolean isPublic) {
	    final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null) {
            // nextInt(89999) returns 0 to 89998, so the code is a five-digit number from 10000 to
            // 99998.
            String accessCode = String.valueOf(new SecureRandom().nextInt(89999) + 10000);

            final DBSession session = new DBSession();
            session.setAccessCode(accessCode);
            session.setDisplayName(currentUser.getDisplayName());
            session.setSessionId(currentUser.getUid());
            session.setStatus(isPublic ? "open_public_5" : "open_private_5");

            // mSession and the listeners are set only after the write succeeds, so they always
            // point at a session node that was stored.
            database.getReference("sessions").child(currentUser.getUid()).setValue(session).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        mSession = session;

                        logEvent(isPublic ? "create_public_session" : "create_private_session", currentUser.toString() + " " + mSession.toString());

                        // createdAt is written as a separate server timestamp after the main write
                        // has completed.
                        database.getReference("sessions").child(currentUser.getUid()).child("createdAt").setValue(ServerValue.TIMESTAMP);

                        addParticipantToSession(session, mProfile);
                        setEventListeners(session.getSessionId());

                        if (currentSessionListener != null) {
                            currentSessionListener.onJoinSuccess(session);
                        }
                    } else {
                        logEvent("create_session_failed", currentUser.toString());

                        if (currentSessionListener != null) {
                            currentSessionListener.onJoinFailure(ERROR_DATABASE);
                        }
                    }
                }
            });

            // Registered right away, whatever the write's result, so a dropped connection removes
            // the whole session node.
            database.getReference("sessions").child(currentUser.getUid()).onDisconnect().setValue(null);
        } else {
		    if(currentSessionListener != null) {
                currentSessionListener.onJoinFailure(ERROR_UNAUTHORIZED);
            }
        }
    }

    /**
     * Removes this user's participant entry and message queue, cancels the session's disconnect
     * writes and detaches the listeners. It then also removes the node keyed by this user's uid,
     * which is the session itself when this user owns it. mSession and mParticipants are cleared
     * even with no signed-in user.
     */
    public static void exitSession() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null) {
			FirebaseDatabase database = FirebaseDatabase.getInstance();

            if (mSession != null) {
                logEvent("exit_session", currentUser.toString() + " " + mSession.toString());

				database.getReference("sessions").child(mSession.getSessionId()).child("participants").child(currentUser.getUid()).setValue(null);
				database.getReference("sessions").child(mSession.getSessionId()).child("messages").child(currentUser.getUid()).setValue(null);
				database.getReference("sessions").child(mSession.getSessionId()).child("participants").onDisconnect().cancel();
				database.getReference("sessions").child(mSession.getSessionId()).child("messages").child(currentUser.getUid()).onDisconnect().cancel();
				removeEventListeners(mSession.getSessionId());
            }

			// just in case
			database.getReference("sessions").child(currentUser.getUid()).setValue(null);
        }

		mSession = null;
        if (mParticipants != null) mParticipants.clear();
    }

    /**
     * Pushes a message under the target participant's queue with a generated key, where that
     * participant's messageListener reads and deletes it. It needs a signed-in user and a current
     * session, but it sends to the given ids, which need not match mSession.
     */
    public static void sendMessage(String targetSessionId, String targetParticipantId, String messageText) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if(currentUser != null && getSession() != null) {
            logEvent("send_message", messageText);

            DBMessage message = new DBMessage(currentUser.getUid(), messageText);

            FirebaseDatabase.getInstance().getReference("sessions").child(targetSessionId).child("messages").child(targetParticipantId).push().setValue(message);
        }
    }

    /**
     * Removing first keeps the same listener objects from being registered twice on the same
     * paths, which would deliver each event twice. Both paths are set to be cleared on disconnect,
     * and the participants node is cleared as a whole, not just this user's entry.
     */
    private static void setEventListeners(String sessionId) {
        removeEventListeners(sessionId);

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference messageRef = database.getReference("sessions").child(sessionId).child("messages").child(currentUser.getUid());
            messageRef.onDisconnect().setValue(null);
            messageRef.addChildEventListener(messageListener);

            DatabaseReference participantsRef = database.getReference("sessions").child(sessionId).child("participants");
            participantsRef.onDisconnect().setValue(null);
            participantsRef.addChildEventListener(participantListener);
        }
    }

    /**
     * Uses the same paths as setEventListeners, because a listener is removed per reference. It
     * must run while the same user is signed in, or nothing is detached.
     */
    private static void removeEventListeners(String sessionId) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            database.getReference("sessions").child(sessionId).child("messages").child(currentUser.getUid()).removeEventListener(messageListener);
            database.getReference("sessions").child(sessionId).child("participants").removeEventListener(participantListener);
        }
    }

    /**
     * Returns the live set, so callers see later additions and removals. It is null before
     * initialize.
     */
    public static Set<DBProfile> getParticipants() {
	    return mParticipants;
    }

    public static DBSession getSession() {
    	return mSession;
	}

    /**
     * onParticipantJoined and onParticipantLeft arrive after the local set is updated, and
     * onSessionReady can arrive more than once for the same session.
     */
    public interface SessionStatusListener {
	    void onJoinSuccess(DBSession session);
	    void onJoinFailure(int error);
        void onParticipantJoined(DBProfile profile);
        void onParticipantLeft(DBProfile profile);
        void onNewMessage(DBMessage message);
        void onSessionReady();
        void onSessionClosed();
    }
}
