/*
 * Runs an Operation either as a named user or as the plugin's default user, returns its result,
 * and lets its declared exception type E pass through. It also reports impersonation rights and
 * users.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.data.UserData;

public interface ImpersonationService {
    <T, E extends Throwable> T doAsUser(PluginId id, String userName, Operation<T, E> operation) throws E;

    <T, E extends Throwable> T doAsDefaultUser(PluginId id, Operation<T, E> operation) throws E;

    boolean canImpersonate(PluginId id, String userName);

    UserData getDefaultUser(PluginId id);

    UserData getCurrentUser(PluginId id);
}
