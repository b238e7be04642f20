package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;

/**
 * A user's watch on a path of a repository, optionally limited by a wayback spec.
 */
public class Watch {
    private final String username;
    private final String repname;
    private final Path path;
    private final WaybackSpec wbSpec;

    public Watch(String username, String repname, Path path, WaybackSpec wbSpec) {
        this.username = username;
        this.repname = repname;
        this.path = path;
        this.wbSpec = wbSpec;
    }

    public String getUsername() {
        return username;
    }

    public String getRepname() {
        return repname;
    }

    public Path getPath() {
        return path;
    }

    public WaybackSpec getWbSpec() {
        return wbSpec;
    }
}
