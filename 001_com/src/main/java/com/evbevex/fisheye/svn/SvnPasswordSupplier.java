package com.evbevex.fisheye.svn;

/**
 * The credentials a repository's Subversion clients log in with; null for anonymous access.
 */
public interface SvnPasswordSupplier {

    String getUsername();

    String getPassword();
}
