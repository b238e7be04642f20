/*
 * Deferred unit of work that returns a T and may throw an E.
 */
package com.atlassian.crucible.spi.services;

public interface Operation<T, E extends Throwable> {
    T perform() throws E;
}
