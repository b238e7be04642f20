package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.Path;

/**
 * The path and branch shared by inserts and queries.
 */
abstract class ParameterSet {
    public final Path path;
    public final String branch;

    /**
     * No branch (as for CVS and Perforce paths, which imply none) means the main, trunk-like line.
     */
    ParameterSet(Path path, String branch) {
        this.path = path;
        this.branch = branch == null ? "__TRUNKLIKE__" : branch;
    }

    public boolean isTrunkLike() {
        return "__TRUNKLIKE__".equals(branch);
    }
}
