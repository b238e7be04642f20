/*
 * Holds two ints as an immutable value, with equality on both and the text form "(first, second)".
 */
package com.evbevex.fisheye.util;

public class IntPair {

    private final int first;
    private final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public boolean equals(Object o) {
        return o instanceof IntPair && ((IntPair) o).first == first && ((IntPair) o).second == second;
    }

    public int hashCode() {
        // Distinct pairs can share a hash: (1, 0) and (0, 31) both give 31.
        return first * 31 + second;
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
