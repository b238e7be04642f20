package com.evbevex.fisheye.user;

/**
 * A group as the admin pages list it: built-in groups are kept by the user manager; a group from
 * an external source names that source.
 */
public class GroupInfo {
    private final String name;
    private final boolean builtin;
    private final String externalSource;

    public GroupInfo(String name, boolean builtin, String externalSource) {
        this.name = name;
        this.builtin = builtin;
        this.externalSource = externalSource;
    }

    public String getName() {
        return name;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    public boolean isFromExternalSource() {
        return externalSource != null;
    }

    public String getExternalSource() {
        return externalSource;
    }
}
