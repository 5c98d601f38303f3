/*
 * Mutable record of a table's id, access code, display name and status, each with its own getter
 * and setter; toString leaves out the display name.
 */
package com.valrotec.sueca.model;

/**
 * A game table as stored at sessions/<sessionId>. searchKey is what Firebase.joinSession queries
 * for a typed access code.
 */
public class DBSession {
    private String sessionId;
    private String accessCode;
    private String displayName;
    private String status;

    public DBSession() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Derived rather than stored: appends _5 to the access code, so code 11111 gives 11111_5, and
     * a null code gives null_5 by string concatenation.
     */
    public String getSearchKey() {
        return accessCode + "_5";
    }

    @Override
    public String toString() {
        return "DBSession{sessionId=" + sessionId + ", accessCode=" + accessCode + ", status=" + status + "}";
    }
}
