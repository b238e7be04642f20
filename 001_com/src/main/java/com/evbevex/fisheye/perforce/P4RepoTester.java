package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.perforce.client.P4Client;
import com.evbevex.fisheye.perforce.client.P4ClientException;
import com.evbevex.fisheye.rep.RepositoryTester;

/**
 * Checks a Perforce repository setting: the server answers and the base path has change lists.
 */
public class P4RepoTester implements RepositoryTester {
    private final P4Client client;

    public P4RepoTester(P4Client client) {
        this.client = client;
    }

    public void testConnection() throws ConfigException {
        try {
            client.getInfo();
            client.getLatestRevision();
        } catch (P4ClientException e) {
            throw new ConfigException("Unable to connect to the Perforce server: " + e.getMessage());
        }
    }
}
