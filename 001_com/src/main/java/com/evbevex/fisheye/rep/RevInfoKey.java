/*
 * Names one file revision by path and revision string and works as a value key in hash-based
 * collections. It can also be copied from another key or built from a RevisionKey, whose path
 * string is wrapped in a Path.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.crucible.scm.RevisionKey;
import com.evbevex.fisheye.Path;

public class RevInfoKey {

    private final Path path;
    private final String rev;

    public RevInfoKey(Path path, String rev) {
        this.path = path;
        this.rev = rev;
    }

    public RevInfoKey(RevInfoKey other) {
        this(other.path, other.rev);
    }

    public RevInfoKey(RevisionKey key) {
        this(new Path(key.getPath()), key.getRevision());
    }

    public Path getPath() {
        return path;
    }

    public String getRev() {
        return rev;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RevInfoKey)) {
            return false;
        }
        RevInfoKey that = (RevInfoKey) o;
        // A null path or rev matches only another null, so two keys with both fields null are
        // equal.
        return (path == null ? that.path == null : path.equals(that.path))
                && (rev == null ? that.rev == null : rev.equals(that.rev));
    }

    public int hashCode() {
        // Mixes both field hashes, with a null field counting as 0, so keys that are equal hash
        // alike.
        return 31 * (path == null ? 0 : path.hashCode()) + (rev == null ? 0 : rev.hashCode());
    }

    public String toString() {
        return path + "@" + rev;
    }
}
