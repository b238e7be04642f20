/*
 * Exposes a file's revision keys grouped under string keys, and a list of branch names.
 */
package com.evbevex.crucible.explorers;

import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.List;
import java.util.Map;

public interface FileHistoryExplorer {
    Map<String, List<RevInfoKey>> getInfoMap();

    List<String> getBranchNames();
}
