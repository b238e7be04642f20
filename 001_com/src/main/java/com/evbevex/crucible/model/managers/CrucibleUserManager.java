package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.FEUser;
import com.evbevex.fisheye.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.stereotype.Component;

/**
 * Maps user names known to the AppConfig user manager onto persisted CrucibleUser rows, creating
 * rows on demand.
 */
@Component("crucibleUserManager")
public class CrucibleUserManager implements GroupManager {

    private static UserManager getFEUserManager() {
        return AppConfig.getsConfig().getUserManager();
    }

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * An existing user is returned unchanged, so repeated calls create no duplicate.
     */
    public static CrucibleUser createUser(String userName) {
        CrucibleUser user = getUserByName(userName);
        if (user == null) {
            // A transaction is opened and committed here only when none is active. That way the
            // row is stored even outside a transaction, and a caller's transaction is never
            // committed early.
            boolean outsideTransaction = !session().getTransaction().isActive();
            if (outsideTransaction) HibernateUtil.beginTransaction();
            user = new CrucibleUser();
            user.setUserName(userName);
            session().save(user);
            if (outsideTransaction) HibernateUtil.commitTransaction();
        }
        return user;
    }

    public static CrucibleUser getUserByName(String userName) {
        if (userName == null) {
            return null;
        }
        Query q = session().createQuery("Select user from CrucibleUser user where user.userName = :username");
        q.setString("username", userName);
        return (CrucibleUser) q.uniqueResult();
    }

    public void renameUser(String oldname, String newname) {
        // if new name exists, rename that user to a free "_old" name first
        CrucibleUser clash = getUserByName(newname);
        if (clash != null) {
            boolean found;
            while (true) {
                String destName;
                // Picks the lowest free suffix from 1: if "bob_old1" is taken, the clashing user
                // becomes "bob_old2".
                int counter = 1;
                do {
                    destName = newname + "_old" + counter++;
                    CrucibleUser destUser = getUserByName(destName);
                    found = destUser == null;
                } while (!found);

                clash.setUserName(destName);
                session().save(clash);
                break;
            }
        }

        CrucibleUser user = getUserByName(oldname);
        if (user == null) {
            return;
        }
        user.setUserName(newname);
        session().save(user);
    }

    /**
     * Gets the corresponding Crucible user for the given user name.
     * If the CrucibleUser did not exist, a new one is created.
     *
     * @param userName the user name of the user you want
     * @return the CrucibleUser, or null if neither it nor the matching FEUser exists
     * @throws com.evbevex.fisheye.rep.DbException if looking up the FEUser fails
     */
    public CrucibleUser findUserByName(String userName) throws DbException {
        CrucibleUser cuser = CrucibleUserManager.getUserByName(userName);
        FEUser feuser = CrucibleUserManager.getFEUserManager().getUser(userName);
        if (cuser == null) {
            if (feuser == null) {
                return null;
            }
            cuser = CrucibleUserManager.createUser(userName);
        }
        // The FEUser is attached on every lookup. It can be null when the CrucibleUser row exists
        // but the user manager no longer knows the name.
        cuser.setFeuser(feuser);
        return cuser;
    }

    public List<CrucibleUser> getUsers() throws DbException {
        List<String> names = getFEUserManager().getAllUsernames();
        return usernamesToUsers(names);
    }

    /**
     * Converts a list of usernames into a list of {@link CrucibleUser}s.
     *
     * @param names a list of username {@link String}s
     * @return a list of {@link CrucibleUser}s
     */
    private List<CrucibleUser> usernamesToUsers(List<String> names) throws DbException {
        List<CrucibleUser> users = new ArrayList<CrucibleUser>(names.size());
        for (String name : names) {
            users.add(findUserByName(name));
        }
        // Sorted by CrucibleUser's natural order. The returned list cannot be modified.
        Collections.sort(users);

        return Collections.unmodifiableList(users);
    }

    public List<CrucibleUser> getActiveUsers() throws DbException {
        return usernamesToUsers(getFEUserManager().getAllCrucibleEnabledUsernames());
    }

    public Collection getUserNames() throws DbException {
        return Collections.unmodifiableList(getFEUserManager().getAllUsernames());
    }

    public List<CrucibleUser> getGroupOfUsers(String groupName) throws DbException {
        List<String> un = getFEUserManager().getUsersInGroup(groupName);
        return usernamesToUsers(un);
    }

	public List<String> getPrincipalGroups(Principal p) throws DbException {
        return getFEUserManager().getGroupsForUser(p.getUserName());
	}
}
