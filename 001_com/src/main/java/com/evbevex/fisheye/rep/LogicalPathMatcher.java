/*
 * Single-method contract returning a path's logical tail; engines expose one.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

public interface LogicalPathMatcher {

    Path getLogicalTail(Path path);
}
