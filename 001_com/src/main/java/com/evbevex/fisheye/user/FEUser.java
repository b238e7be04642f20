package com.evbevex.fisheye.user;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user known to the user manager: name, display name, email and how the user authenticates.
 */
public class FEUser {
    public static final int AUTH_BUILTIN = 0;

    /**
     * Authentication type to the name shown on the admin pages.
     */
    public static final Map<Integer, String> AUTH_NAMES;

    static {
        Map<Integer, String> m = new LinkedHashMap<Integer, String>();
        m.put(AUTH_BUILTIN, "built-in");
        AUTH_NAMES = Collections.unmodifiableMap(m);
    }

    private final String username;
    private final String displayName;
    private final String email;
    private final int authType;

    public FEUser(String username, String displayName, String email, int authType) {
        this.username = username;
        this.displayName = displayName;
        this.email = email;
        this.authType = authType;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Falls back to the username when no display name is set.
     */
    public String getDisplayName() {
        return displayName == null ? username : displayName;
    }

    public String getEmail() {
        return email;
    }

    public int getAuthType() {
        return authType;
    }

    public String toString() {
        return username;
    }
}
