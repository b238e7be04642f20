package com.evbevex.crucible.actions;

import com.evbevex.fisheye.web.WaybackSpec;

import java.util.List;

/**
 * A page that browses a repository under an author/branch constraint.
 */
public interface ConstraintExplorer {
    WaybackSpec getWbSpec();

    List<String> getAvailableAuthors();

    List<String> getAvailableBranches();
}
