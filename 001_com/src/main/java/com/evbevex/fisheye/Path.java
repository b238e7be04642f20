/*
 * Keeps a path as a fixed array of its non-empty components, so "/a//b/" and "a\\b" both become a
 * and b. Operations never change a Path; they return a new one, or this one when nothing changes.
 * Prefix tests, relative paths, ordering and equality all compare whole components, so "ab" is
 * never a prefix of "abc". Separate case-insensitive variants exist only for hasPrefix,
 * getRelativePath and getPath.
 */
package com.evbevex.fisheye;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A slash separated path held as its components. The root path has no components; toString gives
 * the components joined by '/' without a leading slash.
 */
public class Path implements Comparable<Path>, Serializable {

    /**
     * Shared by every path without components, which is possible because no code here writes into
     * a components array.
     */
    private static final String[] NONE = new String[0];

    private final String[] components;

    public Path() {
        components = NONE;
    }

    public Path(CharSequence path) {
        // A null string gives the root, the same as the no-argument constructor.
        components = split(path == null ? null : path.toString());
    }

    public Path(Path parent, String child) {
        // The child is split as well, so "b/c" adds two components, and a null or empty child
        // yields a copy of parent.
        String[] more = split(child);
        components = new String[parent.components.length + more.length];
        System.arraycopy(parent.components, 0, components, 0, parent.components.length);
        System.arraycopy(more, 0, components, parent.components.length, more.length);
    }

    private Path(String[] components) {
        this.components = components;
    }

    /**
     * The loop runs one position past the end so the last component is flushed. Empty pieces from
     * leading, trailing or doubled separators are dropped, so "/a//b/" gives [a, b] and "" gives
     * no components.
     */
    private static String[] split(String path) {
        if (path == null) {
            return NONE;
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= path.length(); i++) {
            if (i == path.length() || path.charAt(i) == '/' || path.charAt(i) == '\\') {
                if (i > start) {
                    parts.add(path.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    public String[] getComponents() {
        // Returns a clone, so callers cannot change this path's components.
        return components.clone();
    }

    public String getComponent(int i) {
        // Has no bounds check of its own; an index outside 0 to numComponents()-1 throws
        // ArrayIndexOutOfBoundsException.
        return components[i];
    }

    public int numComponents() {
        return components.length;
    }

    public boolean isRoot() {
        return components.length == 0;
    }

    public String getName() {
        return components.length == 0 ? "" : components[components.length - 1];
    }

    /**
     * The root is its own parent.
     */
    public Path getParent() {
        return trimLast();
    }

    public Path trimFirst() {
        // On the root both trims return this path itself; otherwise "a/b/c" gives "b/c" here and
        // "a/b" from trimLast.
        return components.length == 0 ? this : new Path(Arrays.copyOfRange(components, 1, components.length));
    }

    public Path trimLast() {
        return components.length == 0 ? this : new Path(Arrays.copyOf(components, components.length - 1));
    }

    public String getPath() {
        return toString();
    }

    public String getPath(boolean caseSensitive) {
        // Locale.US keeps lower-casing the same whatever the default locale is.
        return caseSensitive ? toString() : toString().toLowerCase(Locale.US);
    }

    /**
     * Removes "." components and folds "x/.." pairs; ".." that climb above the start stay in front.
     */
    public Path simplify() {
        List<String> parts = new ArrayList<String>();
        for (String c : components) {
            if (c.equals(".")) {
                continue;
            }
            // A ".." cancels only a preceding ordinary component. For example, "a/./b/../../../c"
            // goes [a], [a,b], [a], [], then [..] and [.., c], giving "../c".
            if (c.equals("..") && !parts.isEmpty() && !parts.get(parts.size() - 1).equals("..")) {
                parts.remove(parts.size() - 1);
            } else {
                parts.add(c);
            }
        }
        return new Path(parts.toArray(new String[parts.size()]));
    }

    /**
     * True when the path climbs above where it starts (its simplified form begins with "..").
     */
    public boolean isAbove() {
        Path p = simplify();
        return p.components.length > 0 && p.components[0].equals("..");
    }

    public boolean hasPrefix(Path prefix) {
        return hasPrefix(prefix, true);
    }

    public boolean hasPrefix(Path prefix, boolean caseSensitive) {
        // A prefix longer than this path can never match, and the root is a prefix of every path.
        if (prefix.components.length > components.length) {
            return false;
        }
        for (int i = 0; i < prefix.components.length; i++) {
            String a = components[i];
            String b = prefix.components[i];
            if (caseSensitive ? !a.equals(b) : !a.equalsIgnoreCase(b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when this path is the given path or one of the directories above it.
     */
    public boolean isAncestor(Path path) {
        return path.hasPrefix(this);
    }

    public Path getRelativePath(Path base) {
        return getRelativePath(base, true);
    }

    /**
     * This path seen from base: the remainder when base is a prefix, else a path climbing out of
     * base with ".." components (so isAbove() is true).
     */
    public Path getRelativePath(Path base, boolean caseSensitive) {
        int common = 0;
        // common ends as the number of leading components the two paths share.
        while (common < base.components.length && common < components.length) {
            String a = components[common];
            String b = base.components[common];
            if (caseSensitive ? !a.equals(b) : !a.equalsIgnoreCase(b)) {
                break;
            }
            common++;
        }
        List<String> parts = new ArrayList<String>();
        // Adds one ".." for each base component past the shared part. For example, a/x/y seen from
        // a/b/c has common 1, giving "../../x/y".
        for (int i = common; i < base.components.length; i++) {
            parts.add("..");
        }
        parts.addAll(Arrays.asList(components).subList(common, components.length));
        return new Path(parts.toArray(new String[parts.size()]));
    }

    /**
     * The path as a string of at most max characters, the middle replaced by "...".
     */
    public String abbreviate(int max) {
        String s = toString();
        // Below 5 characters there is no room for text on both sides of "...", so the whole string
        // is returned.
        if (s.length() <= max || max < 5) {
            return s;
        }
        // For example, a 12-character string with max 7 gives head 2 and tail 2, so "abcdefghijkl"
        // becomes "ab...kl", exactly 7 characters.
        int head = (max - 3) / 2;
        int tail = max - 3 - head;
        return s.substring(0, head) + "..." + s.substring(s.length() - tail);
    }

    public int compareTo(Path o) {
        int n = Math.min(components.length, o.components.length);
        for (int i = 0; i < n; i++) {
            // Components are compared case-sensitively with String.compareTo; when one path is a
            // prefix of the other, the shorter one sorts first, e.g. a before a/b.
            int c = components[i].compareTo(o.components[i]);
            if (c != 0) {
                return c;
            }
        }
        return components.length - o.components.length;
    }

    public boolean equals(Object o) {
        // Equality is exact and case-sensitive, which keeps it consistent with hashCode.
        return o instanceof Path && Arrays.equals(components, ((Path) o).components);
    }

    public int hashCode() {
        return Arrays.hashCode(components);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(components[i]);
        }
        return sb.toString();
    }
}
