package com.evbevex.fisheye.user;

import com.evbevex.crucible.model.Principal;

import java.io.Serializable;

/**
 * The logged-in user of a request, kept in the session. A trusted login was made by the server
 * for a named user without a password.
 */
public class UserLogin implements Principal, Serializable {
    private final String username;
    private final boolean trusted;

    public UserLogin(String username, boolean trusted) {
        this.username = username;
        this.trusted = trusted;
    }

    public String getUsername() {
        return username;
    }

    public String getUserName() {
        return username;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public boolean equals(Object o) {
        return o instanceof UserLogin && ((UserLogin) o).username.equals(username);
    }

    public int hashCode() {
        return username.hashCode();
    }

    public String toString() {
        return username;
    }
}
