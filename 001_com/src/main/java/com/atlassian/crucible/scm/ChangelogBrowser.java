/*
 * Contract for listing changesets for a principal under a path. The call takes a from id and a to
 * id, each with an include flag, plus a max count. Results come back in ChangeSets, which also
 * carries two flags about whether newer or older changesets exist.
 */
package com.atlassian.crucible.scm;

import com.evbevex.crucible.model.Principal;

import java.util.List;

public interface ChangelogBrowser {

    /**
     * Result holder: the list is stored exactly as passed in, not copied, and both flags are
     * returned as the browser set them.
     */
    class ChangeSets {
        private final List<ChangeSet> changeSets;
        private final boolean newerChangeSetsExist;
        private final boolean olderChangeSetsExist;

        public ChangeSets(List<ChangeSet> changeSets, boolean newerChangeSetsExist, boolean olderChangeSetsExist) {
            this.changeSets = changeSets;
            this.newerChangeSetsExist = newerChangeSetsExist;
            this.olderChangeSetsExist = olderChangeSetsExist;
        }

        public List<ChangeSet> getChangeSets() {
            return changeSets;
        }

        public boolean isNewerChangeSetsExist() {
            return newerChangeSetsExist;
        }

        public boolean isOlderChangeSetsExist() {
            return olderChangeSetsExist;
        }
    }

    ChangeSets listChanges(Principal principal, String path, String fromId, boolean includeFrom, String toId, boolean includeTo, int max);
}
