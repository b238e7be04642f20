/*
 * Implemented by types that can hand out a ChangelogBrowser.
 */
package com.atlassian.crucible.scm;

public interface HasChangelogBrowser {
    ChangelogBrowser getChangelogBrowser();
}
