package com.evbevex.fisheye.crucible;

import com.evbevex.fisheye.config.ConfigException;

/**
 * Starts and stops the review module (its database and notifier) from the repository browser's
 * side, e.g. around a backup.
 */
public interface CrucibleBridge {
    void startup() throws ConfigException;

    void stop();
}
