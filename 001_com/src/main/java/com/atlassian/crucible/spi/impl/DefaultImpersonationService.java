/*
 * Runs plugin operations under another identity. It pushes a principal onto TxTemplate's
 * per-thread effective-user stack, calls the operation, then pops in a finally block, so the
 * caller's identity comes back even if the operation throws. doAsUser checks canImpersonate first.
 * doAsDefaultUser keeps the current principal, or uses the plugin's default user for anonymous
 * callers. getCurrentUser maps the top of the stack back to UserData through UserService. The user
 * manager comes from the global app config at construction, not from injection.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.TxTemplate;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@AvailableToPlugins
@Component("impersonationService")
public class DefaultImpersonationService implements ImpersonationService
{
    private TxTemplate txTemplate;
    private UserManager userManager;
    private UserService userService;


    @Autowired
    public DefaultImpersonationService(TxTemplate txTemplate, UserService userService)
    {
        this.txTemplate = txTemplate;
        this.userManager = AppConfig.getsConfig().getUserManager();
        this.userService = userService;
    }

    /**
     * Impersonation is gated only by canImpersonate; a refusal is raised as
     * IllegalArgumentException naming the plugin and user, before anything is pushed.
     */
    public <T,E extends Throwable> T doAsUser(final PluginId id, final String userName, final Operation<T, E> operation) throws E
    {
        if (canImpersonate(id, userName))
        {
            return doOperationAsUser(userName, operation);
        }
        throw new IllegalArgumentException("Plugin " + id + " is not allowed to impersonate " + userName);
    }

    /**
     * A logged-in caller keeps its own identity, and only an anonymous caller switches to the
     * plugin's default user; when getDefaultUser gives null, the name stays null and the operation
     * runs as anonymous.
     */
    public <T, E extends Throwable> T doAsDefaultUser(final PluginId id, final Operation<T, E> operation) throws E
    {
        String effectiveUserName = null;
        // if we are not logged in, pick up a default user for the plugin
        if (txTemplate.getEffectivePrincipal() == Principal.Anonymous.ANON)
        {
            UserData defaultUser = getDefaultUser(id);
            effectiveUserName = defaultUser == null ? null : defaultUser.getUserName();
        }
        else
        {
            // otherwise just use the current user.
            effectiveUserName = txTemplate.getEffectivePrincipal().getUserName();
        }
        return doOperationAsUser(effectiveUserName, operation);
    }

    public boolean canImpersonate(final PluginId id, final String userName)
    {
        return true;
    }

    public UserData getDefaultUser(final PluginId id)
    {
        return null;
    }

    /**
     * A null userName skips both lookups and runs the operation as anonymous. An exception from
     * either lookup becomes IllegalArgumentException, raised before the push, so no pop is owed.
     */
    private <T, E extends Throwable> T doOperationAsUser(String userName, Operation<T, E> operation) throws E
    {
        Principal user = null;
        CrucibleUser cuser = null;

        if (userName != null)
        {
            try
            {
                    user = userManager.createTrustedUserLogin(userName);
                    cuser = CrucibleUserManager.getUserByName(userName);

            }
            catch (Exception ex)
            {
                throw new IllegalArgumentException("Unable to act as user " + userName, ex);
            }
        }

        try
        {
            // With no login, the anonymous principal with no Crucible user is pushed instead, so
            // the stack still gets exactly one entry for the finally block to pop.
            if (user != null)
            {
                txTemplate.pushEffectivePrincipal(user, cuser);
            }
            else
            {
                txTemplate.pushEffectivePrincipal(Principal.Anonymous.ANON, null);
            }
            return operation.perform();
        }
        finally
        {
            // Removes the entry pushed above, restoring the caller's effective principal even when
            // perform throws.
            txTemplate.popEffectivePrincipal();
        }
    }

    /**
     * Returns null for an anonymous caller; otherwise the login's username is resolved through
     * UserService, so a login with no matching user gives whatever that service does for an
     * unknown name.
     */
    public UserData getCurrentUser(final PluginId id)
    {
        UserLogin user = txTemplate.getEffectiveUserLogin();
        if (user == null)
        {
            return null;
        }
        return userService.getUser(user.getUsername());
    }
}
