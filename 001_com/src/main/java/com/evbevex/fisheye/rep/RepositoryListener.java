/*
 * Callback that receives the name of a repository when that repository updates.
 */
package com.evbevex.fisheye.rep;

public interface RepositoryListener {

    void onRepositoryUpdate(String repositoryName);
}
