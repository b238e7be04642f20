package com.evbevex.fisheye.svn.util;

import java.util.List;

import org.tigris.subversion.javahl.ChangePath;

public class ChangePathUtil {

    /**
     * The change with the longest path, i.e. the one closest to the paths below it; null for none.
     */
    public static ChangePath getMostSpecific(List<ChangePath> changePaths) {
        ChangePath best = null;
        for (ChangePath changePath : changePaths) {
            if (best == null || changePath.getPath().length() > best.getPath().length()) {
                best = changePath;
            }
        }
        return best;
    }
}
