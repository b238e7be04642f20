package com.evbevex.fisheye;

import com.evbevex.fisheye.util.AntGlob;
import java.util.List;

/**
 * Which paths of a repository are shown: those inside (or on the way to) an included directory,
 * all when none is given, less those an exclude pattern matches.
 */
public class AllowRules {

    private final List<Path> allowDirs;
    private final List<AntGlob> disallowPatterns;

    public AllowRules(List<Path> allowDirs, List<AntGlob> disallowPatterns) {
        this.allowDirs = allowDirs;
        this.disallowPatterns = disallowPatterns;
    }

    public List<Path> getAllowDirs() {
        return allowDirs;
    }

    public boolean isAllowed(Path path) {
        boolean included = allowDirs.isEmpty();
        for (Path dir : allowDirs) {
            if (path.hasPrefix(dir) || dir.hasPrefix(path)) {
                included = true;
                break;
            }
        }
        if (!included) {
            return false;
        }
        String s = path.toString();
        for (AntGlob glob : disallowPatterns) {
            if (glob.matches(s)) {
                return false;
            }
        }
        return true;
    }
}
