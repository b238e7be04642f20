/*
 * Identifies a revision by path and revision string. Equality and hashing are by value, so keys
 * built separately match in ChangeSet and FileHistory maps.
 */
package com.atlassian.crucible.scm;

public class RevisionKey {
    private final String path;
    private final String revision;

    public RevisionKey(String path, String revision) {
        this.path = path;
        this.revision = revision;
    }

    public String getPath() {
        return path;
    }

    public String getRevision() {
        return revision;
    }

    /**
     * The path must be non-null or this throws NullPointerException. The revision may be null, and
     * a null revision matches only another null revision.
     */
    public boolean equals(Object o) {
        if (!(o instanceof RevisionKey)) {
            return false;
        }
        RevisionKey k = (RevisionKey) o;
        return path.equals(k.path) && (revision == null ? k.revision == null : revision.equals(k.revision));
    }

    /**
     * Example: path "a" (hash 97) with a null revision gives 97 * 31 + 0 = 3007.
     */
    public int hashCode() {
        return path.hashCode() * 31 + (revision == null ? 0 : revision.hashCode());
    }

    /**
     * A null revision prints as "path#null", because string concatenation renders null that way.
     */
    public String toString() {
        return path + "#" + revision;
    }
}
