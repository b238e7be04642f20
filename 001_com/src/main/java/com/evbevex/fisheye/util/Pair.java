/*
 * Holds two values of any types, either of which may be null, as an immutable value with equality
 * on both. Java serialization works only when both values are serializable.
 */
package com.evbevex.fisheye.util;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair p = (Pair) o;
        // A null member equals only a null member.
        return (first == null ? p.first == null : first.equals(p.first))
                && (second == null ? p.second == null : second.equals(p.second));
    }

    public int hashCode() {
        // A null member hashes as 0, so (null, null) hashes to 0.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
