/*
 * Builds a new JavaHL SVNClient on each call and sets the supplier's credentials on it. It then
 * wraps the client with the repository name, the command timeout and the one Throttle that every
 * client from this factory shares.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.util.Throttle;

import org.tigris.subversion.javahl.SVNClient;

/**
 * Makes the throttled Subversion clients of one repository, logged in with its credentials.
 */
public class SvnClientFactory {
    private final String name;
    private final Throttle throttle;
    private final SvnPasswordSupplier passwordSupplier;
    /**
     * In milliseconds as SvnRepositoryConfig computes it, and 0 when no timeout is configured.
     */
    private final long commandTimeout;

    public SvnClientFactory(String name, Throttle throttle, SvnPasswordSupplier passwordSupplier, long commandTimeout) {
        this.name = name;
        this.throttle = throttle;
        this.passwordSupplier = passwordSupplier;
        this.commandTimeout = commandTimeout;
    }

    public SvnThrottledClient createClient() {
        SVNClient client = new SVNClient();
        // A password is set only after a username. A null supplier or a null username leaves the
        // client anonymous.
        if (passwordSupplier != null && passwordSupplier.getUsername() != null) {
            client.username(passwordSupplier.getUsername());
            if (passwordSupplier.getPassword() != null) {
                client.password(passwordSupplier.getPassword());
            }
        }
        return new SvnThrottledClient(name, client, throttle, commandTimeout);
    }
}
