/*
 * Adapts a fisheye file history explorer by turning its per-key lists of file revisions into lists
 * of revision info keys. The converted map is built lazily on the first getInfoMap call and reused
 * afterwards; branch names pass through unchanged.
 */
package com.evbevex.crucible.explorers;

import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.web.FisheyeFileHistoryExplorer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepositoryFileHistoryExplorer implements FileHistoryExplorer {
    private final FisheyeFileHistoryExplorer delegate;
    private Map<String, List<RevInfoKey>> infoMap;

    public RepositoryFileHistoryExplorer(FisheyeFileHistoryExplorer delegate) {
        this.delegate = delegate;
    }

    public Map<String, List<RevInfoKey>> getInfoMap() {
        // After the first build the same map is returned, so later changes in the delegate's map
        // are not seen.
        if (infoMap == null) {
            infoMap = new HashMap<String, List<RevInfoKey>>();
            Map<String, List<FileRevision>> feInfoMap = delegate.getInfoMap();
            for (Map.Entry<String, List<FileRevision>> e : feInfoMap.entrySet()) {
                infoMap.put(e.getKey(), convertRevisions(e.getValue()));
            }
        }
        return infoMap;

    }

    /**
     * Keeps the order of the input list, giving one key per revision and an empty list for empty
     * input.
     */
    private List<RevInfoKey> convertRevisions(List<FileRevision> revisions) {
        List<RevInfoKey> revInfoKeys = new ArrayList<RevInfoKey>();
        for (FileRevision ffr : revisions) {
            revInfoKeys.add(ffr.getRevInfoKey());
        }
        return revInfoKeys;

    }

    public List<String> getBranchNames() {
        return delegate.getBranchNames();

    }
}
