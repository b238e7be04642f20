/*
 * Wraps a plugin key string. equals is not overridden, so comparison is by identity; toString
 * returns the key.
 */
package com.atlassian.crucible.spi;

public class PluginId {
    private final String key;

    public PluginId(String key) {
        this.key = key;
    }

    public String toString() {
        return key;
    }
}
