/*
 * Exposes Crucible users as UserData carrying only user name and display name. Listing all users
 * needs a non-anonymous effective principal from TxTemplate; looking up a single user by name does
 * not. Database failures from CrucibleUserManager are wrapped in an unchecked RuntimeException,
 * and an unknown name gives NotFoundException.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.TxTemplate;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.UserService;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.fisheye.rep.DbException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("userService")
public class DefaultUserService implements UserService
{
    private TxTemplate txTemplate;
    private CrucibleUserManager userManager;

    @Autowired
    public DefaultUserService(TxTemplate txTemplate, CrucibleUserManager userManager)
    {
        this.txTemplate = txTemplate;
        this.userManager = userManager;
    }

    public List<UserData> getAllUsers()
    {
        // Runs before any database access, so anonymous callers get NotPermittedException even
        // when the query would have failed.
        requireAuthentication();

        try
        {
            final List<UserData> result = new ArrayList<UserData>();

            List<CrucibleUser> users = userManager.getUsers();
            for (final CrucibleUser user : users)
            {
                result.add(makeUserData(user));
            }
            return result;
        }
        catch (DbException e)
        {
            throw new RuntimeException(e);
        }
    }

    public UserData getUser(final String userName)
    {
        try
        {
            // the result is null if no such user exists
            final CrucibleUser user = userManager.findUserByName(userName);
            if (user != null)
            {
                return makeUserData(user);
            }
        }
        catch (DbException e)
        {
            throw new RuntimeException(e);
        }
        // Reached only when findUserByName returned null, since a DbException has already been
        // rethrown above.
        throw new NotFoundException("No user named '" + userName + "'");
    }

    private UserData makeUserData(final CrucibleUser user)
    {
        return new UserData(user.getUserName(), user.getDisplayName());
    }

    /**
     * Compares against the anonymous singleton, which TxTemplate also returns when the thread's
     * user stack is empty, so a thread with no pushed user is refused.
     */
    private void requireAuthentication() throws NotPermittedException
    {
        // anonymous callers are refused
        if (Principal.Anonymous.ANON.equals(txTemplate.getEffectivePrincipal()))
        {
            throw new NotPermittedException("You must be logged in to access this resource.");
        }
    }
}
