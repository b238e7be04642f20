package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.perforce.P4RepositoryInfo;
import com.evbevex.fisheye.util.Throttle;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Makes the p4 clients of a repository, for its pool and its scanner; they share one throttle.
 */
public class P4ClientFactory extends BasePoolableObjectFactory {
    private final P4RepositoryInfo repoInfo;
    private final Throttle throttle;

    public P4ClientFactory(P4RepositoryInfo repoInfo, Throttle throttle) {
        this.repoInfo = repoInfo;
        this.throttle = throttle;
    }

    public P4Client createClient() throws P4ClientException {
        return new P4Client(repoInfo, throttle);
    }

    public Object makeObject() throws Exception {
        return createClient();
    }
}
