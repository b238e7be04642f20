/*
 * Holds a depot path with a file revision and parses and prints the "//depot/path#rev" form. Equal
 * specs have the same path and revision, so they can be used as map keys, as the size map of the
 * print demuxer does.
 */
package com.evbevex.fisheye.perforce.client;

/**
 * A depot file at a file revision, "//depot/path#rev".
 */
public class P4FileSpec {
    private final String path;
    private final int fileRev;

    public P4FileSpec(String path, int fileRev) {
        this.path = path;
        this.fileRev = fileRev;
    }

    /**
     * @param spec "//depot/path#rev"; without "#rev" the revision is 0
     */
    public static P4FileSpec parse(String spec) {
        // The last '#' is taken, so an earlier '#' stays in the path: "//a#b#3" gives path "//a#b"
        // and revision 3. Text after it that is not a number throws NumberFormatException.
        int hash = spec.lastIndexOf('#');
        if (hash < 0) {
            return new P4FileSpec(spec, 0);
        }
        return new P4FileSpec(spec.substring(0, hash), Integer.parseInt(spec.substring(hash + 1)));
    }

    public String getPath() {
        return path;
    }

    public int getFileRev() {
        return fileRev;
    }

    /**
     * Uses the same two fields as hashCode, so parse("//a#3") equals new P4FileSpec("//a", 3) and
     * finds the same map entry.
     */
    public boolean equals(Object o) {
        return o instanceof P4FileSpec && ((P4FileSpec) o).fileRev == fileRev && ((P4FileSpec) o).path.equals(path);
    }

    public int hashCode() {
        return path.hashCode() * 31 + fileRev;
    }

    /**
     * A spec parsed without "#rev" prints with "#0".
     */
    public String toString() {
        return path + "#" + fileRev;
    }
}
