/*
 * Pairs a branch spec's name with its view mappings; the list given to the constructor is kept and
 * returned as is, not copied.
 */
package com.evbevex.fisheye.perforce;

import java.util.List;

/**
 * A Perforce branch spec: its name and view mappings.
 */
public class P4BranchSpec {
    private final String name;
    private final List<P4BranchMapping> mappings;

    public P4BranchSpec(String name, List<P4BranchMapping> mappings) {
        this.name = name;
        this.mappings = mappings;
    }

    public String getName() {
        return name;
    }

    public List<P4BranchMapping> getMappings() {
        return mappings;
    }
}
