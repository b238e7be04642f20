/*
 * Marker interface that declares no methods for implementers to provide.
 */
package com.evbevex.fisheye.rep;

public interface RepositoryTester {
}
