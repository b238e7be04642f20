package com.evbevex.fisheye;

import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;

/**
 * Display options of a repository. The config schema has no per-repository settings for them
 * yet, so both are on.
 */
public class RepositoryProperties {

    private final boolean showChangelogCalendar;
    private final boolean lineHistoryEnabled;

    public RepositoryProperties(RepositoryType config, RepositoryDefaultsType defaults) {
        this.showChangelogCalendar = true;
        this.lineHistoryEnabled = true;
    }

    public boolean isShowChangelogCalendar() {
        return showChangelogCalendar;
    }

    public boolean isLineHistoryEnabled() {
        return lineHistoryEnabled;
    }
}
