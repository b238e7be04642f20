/*
 * Implemented by types that can hand out a DirectoryBrowser.
 */
package com.atlassian.crucible.scm;

public interface HasDirectoryBrowser {
    DirectoryBrowser getDirectoryBrowser();
}
