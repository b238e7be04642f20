/*
 * Serves a caller-supplied map of revision-key lists, keeping that same map rather than a copy.
 */
package com.atlassian.fisheye.scm;

import com.evbevex.crucible.explorers.FileHistoryExplorer;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SCMFileHistoryExplorer implements FileHistoryExplorer {
    private final Map<String, List<RevInfoKey>> infoMap;

    public SCMFileHistoryExplorer(Map<String, List<RevInfoKey>> infoMap) {
        this.infoMap = infoMap;
    }

    public Map<String, List<RevInfoKey>> getInfoMap() {
        return infoMap;
    }

    /**
     * Copies the keys into a new list, so changing the list does not touch the map; the order is
     * the map's iteration order.
     */
    public List<String> getBranchNames() {
        return new ArrayList<String>(infoMap.keySet());
    }
}
