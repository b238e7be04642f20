/*
 * Runs the user store against a real configuration in a temporary home. The shipped config is
 * copied in, the app home, config file and root config are set, and the database is opened. A user
 * is then added, logged in through proxied servlet objects, and moved between groups to show that
 * admin rights follow membership of a registered admin group. closeDB runs in finally, so the
 * database is closed even when a check fails.
 */
package com.evbevex.fisheye.user;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.io.IOHelper;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UserManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void userLogsInWithRightPasswordOnlyAndGainsAdminRightsThroughGroup() throws Exception {
        File home = tmp.newFolder("home");
        File config = new File(home, "config.xml");
        // The test works on a copy, so nothing it writes reaches the shipped config.xml.
        IOHelper.copyStringToFile(IOHelper.copyFileToString(new File("src/main/home/config.xml")), config);
        AppConfig.overrideAppHome(home, home);
        AppConfig.setConfigurationFile(config);
        RootConfig cfg = new RootConfig();
        cfg.load(config);
        AppConfig.resetConfig(cfg);
        cfg.openDB();
        try {
            UserManager um = cfg.getUserManager();
            um.addUser("ann", "Ann Lee", "ann@example.com", "secret");
            assertEquals("Ann Lee", um.getUser("ann").getDisplayName());

            // The map stands in for session storage. The proxy answers getAttributeNames from a
            // snapshot of its keys, invalidate by clearing it, setAttribute by put, and any other
            // method by looking up its first argument.
            final Map<Object, Object> session = new HashMap<Object, Object>();
            final HttpSession s = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpSession.class},
                    new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) {
                            if (m.getName().equals("getAttributeNames")) {
                                // The enumeration walks a copy of the keys, so attributes can be
                                // changed while it is being read without touching the live key
                                // set.
                                return Collections.enumeration(new ArrayList<Object>(session.keySet()));
                            }
                            if (m.getName().equals("invalidate")) {
                                session.clear();
                                return null;
                            }
                            return m.getName().equals("setAttribute") ? session.put(a[0], a[1]) : session.get(a[0]);
                        }
                    });
            // Every call on this request returns the session proxy, so getSession with or without
            // its flag yields it.
            HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{HttpServletRequest.class}, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) {
                            return s;
                        }
                    });
            // The password check is case sensitive: the wrong case gives null and must leave the
            // session empty.
            assertNull(um.login(req, null, "ann", "Secret", false));
            assertTrue(session.isEmpty());
            // origUrl is put in before the good login to show that login keeps existing attributes
            // while storing the UserLogin under SESSION_KEY.
            session.put("origUrl", "/browse/x");
            assertEquals("ann", um.login(req, null, "ann", "secret", false).getUsername());
            assertEquals("ann", ((UserLogin) session.get(UserManager.SESSION_KEY)).getUsername());
            assertEquals("/browse/x", session.get("origUrl"));

            um.addUserToGroup("ann", "devs");
            um.addUserToGroup("ann", "admins");
            // Groups come back in name order, not in the order they were added.
            assertEquals(Arrays.asList("admins", "devs"), um.getGroupsForUser("ann"));
            assertEquals(Arrays.asList("ann"), um.getUsersInGroup("devs"));
            // Being in a group named admins grants nothing until the admin user manager registers
            // that group. After that the check passes, and leaving the group takes the right away
            // again.
            assertFalse(um.hasSysAdminPrivileges("ann"));
            cfg.getAdminUserManager().addGroup("admins");
            assertTrue(um.hasSysAdminPrivileges("ann"));
            um.removeUserFromGroup("ann", "admins");
            assertFalse(um.hasSysAdminPrivileges("ann"));
        } finally {
            cfg.closeDB();
        }
    }
}
