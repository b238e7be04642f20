/*
 * Orders repository configs by name, ignoring case, through one shared instance.
 */
package com.evbevex.fisheye;

import com.evbevex.fisheye.config1.RepositoryType;

import java.util.Comparator;

public class RepositoryTypeComparator implements Comparator<RepositoryType> {
    public static RepositoryTypeComparator INSTANCE = new RepositoryTypeComparator();

    public int compare(RepositoryType rt1, RepositoryType rt2) {
        return rt1.getName().compareToIgnoreCase(rt2.getName());
    }
}
