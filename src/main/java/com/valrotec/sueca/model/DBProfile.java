package com.valrotec.sueca.model;

import java.util.Objects;

/**
 * A player's profile as stored at profiles/<uid> and in a session's participants. Two profiles
 * with the same values are equal, so a participant read back from the database matches its copy.
 */
public class DBProfile {
    private String uid;
    private String name;
    private String avatar;

    public DBProfile() {
    }

    public DBProfile(String uid, String name, String avatar) {
        this.uid = uid;
        this.name = name;
        this.avatar = avatar;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DBProfile)) return false;
        DBProfile other = (DBProfile) o;
        return Objects.equals(uid, other.uid) && Objects.equals(name, other.name) && Objects.equals(avatar, other.avatar);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, name, avatar);
    }

    @Override
    public String toString() {
        return "DBProfile{uid=" + uid + ", name=" + name + "}";
    }
}
