/*
 * Pairs a message's sender with its content, both set only by the two-argument constructor; the
 * no-argument one leaves both null.
 */
package com.valrotec.sueca.model;

/**
 * One message in a participant's queue at sessions/<sessionId>/messages/<uid>.
 */
public class DBMessage {
    private String sender;
    private String content;

    public DBMessage() {
    }

    public DBMessage(String sender, String content) {
        this.sender = sender;
        this.content = content;
    }

    public String getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }
}
