package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.perforce.client.P4ChangePath;

/**
 * One view line of a branch spec: depot paths "from" are branched to "to". A trailing "..." in
 * the target matches everything below it.
 */
public class P4BranchMapping {
    private final String from;
    private final String to;

    public P4BranchMapping(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * @return whether the changed file lies in the branch target
     */
    public boolean matches(P4ChangePath changePath) {
        String path = changePath.getPath();
        if (to.endsWith("...")) {
            return path.startsWith(to.substring(0, to.length() - 3));
        }
        return path.equals(to);
    }

    public String toString() {
        return from + " " + to;
    }
}
