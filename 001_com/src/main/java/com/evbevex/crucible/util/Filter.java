package com.evbevex.crucible.util;

/**
 * Turns each element FilterWrap hands out into another object.
 */
public interface Filter {
    Object filter(Object source);
}
