package com.evbevex.fisheye.user;

import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._kexg52IDB;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Users and groups. Built-in users live in the main database (db0), one entity per username with
 * display name, email, password hash (salted PBKDF2) and group names; a group exists while a user
 * is in it. The logged-in user of a request is kept in its session, or comes from a remember-me
 * cookie whose token is signed with the user's password hash, so a new password voids old tokens.
 */
public class UserManager {
    public static final _EntityClass E_USER = new _EntityClass(200);
    public static final _Attribute A_DISPLAY_NAME = new _Attribute(1);
    public static final _Attribute A_EMAIL = new _Attribute(2);
    public static final _Attribute A_PASSWORD = new _Attribute(3);
    public static final _Attribute A_GROUP = new _Attribute(4);

    public static final String SESSION_KEY = "fisheye.userlogin";
    private static final int REMEMBER_SECONDS = 14 * 24 * 3600;
    private static final long TOKEN_MS = 24 * 3600 * 1000L;
    private static final int HASH_ITERATIONS = 10000;

    private final InfinityDbHandle db;
    private final Object dbLock;
    private final ConfigDocument.Config config;
    private final AdminUserConfig adminUserConfig;
    private static final SecureRandom random = new SecureRandom();

    public UserManager(InfinityDbHandle db, Object dbLock, ConfigDocument.Config config, AdminUserConfig adminUserConfig) {
        this.db = db;
        this.dbLock = dbLock;
        this.config = config;
        this.adminUserConfig = adminUserConfig;
    }

    //----------------------------------------------------------------------------------------------
    // users and groups
    //----------------------------------------------------------------------------------------------

    /**
     * @return the user, or null if there is none of that name
     */
    public FEUser getUser(String username) throws DbException {
        if (username == null) {
            return null;
        }
        synchronized (dbLock) {
            try {
                EavEntityCu ecu = userCu(username);
                if (!ecu.exists()) {
                    return null;
                }
                return new FEUser(username, ecu.getString(A_DISPLAY_NAME, null), ecu.getString(A_EMAIL, null), FEUser.AUTH_BUILTIN);
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
    }

    /**
     * Adds a built-in user; the name must be new.
     */
    public void addUser(String username, String displayName, String email, String password) throws DbException {
        if (username == null || username.trim().length() == 0 || password == null) {
            throw new IllegalArgumentException("a username and password are required");
        }
        synchronized (dbLock) {
            try {
                EavEntityCu ecu = userCu(username);
                if (ecu.exists()) {
                    throw new IllegalArgumentException("user " + username + " already exists");
                }
                ecu.createPK();
                ecu.updateString(A_DISPLAY_NAME, displayName);
                ecu.updateString(A_EMAIL, email);
                ecu.updateString(A_PASSWORD, hashPassword(password));
                db.commit();
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
    }

    public void deleteUser(FEUser user) throws DbException {
        synchronized (dbLock) {
            try {
                userCu(user.getUsername()).deleteEntity();
                db.commit();
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
    }

    /**
     * @return every username, sorted; the list is the caller's to change
     */
    public List<String> getAllUsernames() throws DbException {
        synchronized (dbLock) {
            _Cu cu = _Cu.alloc();
            try {
                _kexg52IDB idb = db.get();
                cu.append(E_USER);
                int p = cu.length();
                List<String> names = new ArrayList<String>();
                String last = null;
                while (idb.next(cu, p)) {
                    String name = cu.stringAt(p);
                    if (!name.equals(last)) {
                        names.add(name);
                        last = name;
                    }
                }
                return names;
            } catch (IOException e) {
                throw new DbException(e);
            } finally {
                cu.dispose();
            }
        }
    }

    /**
     * @return the name of the user with this email address (case ignored), or null if there is none
     */
    public String getUsernameByEmail(String email) throws DbException {
        for (String username : getAllUsernames()) {
            FEUser user = getUser(username);
            if (user.getEmail() != null && user.getEmail().equalsIgnoreCase(email)) {
                return username;
            }
        }
        return null;
    }

    /**
     * Every user may use the review module.
     */
    public List<String> getAllCrucibleEnabledUsernames() throws DbException {
        return getAllUsernames();
    }

    public int getUserCount() throws DbException {
        return getAllUsernames().size();
    }

    public List<String> getGroupsForUser(String username) throws DbException {
        synchronized (dbLock) {
            try {
                return userCu(username).getStrings(A_GROUP);
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
    }

    public List<String> getUsersInGroup(String group) throws DbException {
        List<String> result = new ArrayList<String>();
        for (String username : getAllUsernames()) {
            if (getGroupsForUser(username).contains(group)) {
                result.add(username);
            }
        }
        return result;
    }

    /**
     * @return the names of all groups that have a member, sorted
     */
    public List<String> getGroupNames() throws DbException {
        TreeSet<String> groups = new TreeSet<String>();
        for (String username : getAllUsernames()) {
            groups.addAll(getGroupsForUser(username));
        }
        return new ArrayList<String>(groups);
    }

    /**
     * @return the groups by name, in name order
     */
    public Map<String, GroupInfo> getGroupInfos() throws DbException {
        Map<String, GroupInfo> infos = new LinkedHashMap<String, GroupInfo>();
        for (String g : getGroupNames()) {
            infos.put(g, new GroupInfo(g, true, null));
        }
        return infos;
    }

    public void addUserToGroup(String username, String group) throws DbException {
        synchronized (dbLock) {
            try {
                EavEntityCu ecu = userCu(username);
                if (!ecu.exists()) {
                    throw new IllegalArgumentException("no user " + username);
                }
                if (!ecu.getStrings(A_GROUP).contains(group)) {
                    ecu.addString(A_GROUP, group);
                    db.commit();
                }
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
    }

    public void removeUserFromGroup(String username, String group) throws DbException {
        synchronized (dbLock) {
            try {
                EavEntityCu ecu = userCu(username);
                List<String> groups = ecu.getStrings(A_GROUP);
                if (groups.remove(group)) {
                    ecu.deleteValues(A_GROUP);
                    for (String g : groups) {
                        ecu.addString(A_GROUP, g);
                    }
                    db.commit();
                }
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // privileges
    //----------------------------------------------------------------------------------------------

    /**
     * A system admin is named in the admin users or is in an admin group.
     */
    public boolean hasSysAdminPrivileges(String username) throws DbException {
        if (username == null) {
            return false;
        }
        if (adminUserConfig.isAdminUser(username)) {
            return true;
        }
        for (String g : getGroupsForUser(username)) {
            if (adminUserConfig.isAdminGroup(g)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSysAdminPrivileges(HttpServletRequest req) throws DbException {
        UserLogin user = getCurrentUser(req);
        return user != null && hasSysAdminPrivileges(user.getUsername());
    }

    /**
     * Anonymous users need the repository to allow anonymous access. A user needs one of the
     * repository's required groups, if it names any. A failed group lookup denies access.
     */
    public boolean hasPermissionToAccess(Principal user, RepositoryHandle rh) {
        RepositoryConfig cfg = rh.getCfg();
        if (user == null || user == Principal.Anonymous.ANON) {
            return cfg.isAnonAccessAllowed();
        }
        List<String> required = cfg.getAllowedGroups();
        if (required.isEmpty()) {
            return true;
        }
        try {
            for (String g : getGroupsForUser(user.getUserName())) {
                if (required.contains(g)) {
                    return true;
                }
            }
        } catch (DbException e) {
            Logs.APP_LOG.warn("could not read groups of " + user.getUserName(), e);
        }
        return false;
    }

    /**
     * Login is offered when there is a user to log in as, or users may sign up.
     */
    public boolean isLoginPossible() throws DbException {
        if (getUserCount() > 0) {
            return true;
        }
        SecurityType sec = config.getSecurity();
        return sec != null && sec.isSetBuiltIn() && sec.getBuiltIn().isSetSignup() && sec.getBuiltIn().getSignup().getEnabled();
    }

    /**
     * Nothing is cached from the licence: it is read again at each login.
     */
    public void notifyLicenseUpdate() {
    }

    //----------------------------------------------------------------------------------------------
    // login
    //----------------------------------------------------------------------------------------------

    /**
     * @return the user logged in on the request's session, else the user of a valid remember-me
     *         cookie (who is then put in the session), else null
     */
    public UserLogin getCurrentUser(HttpServletRequest req) {
        if (req == null) {
            return null;
        }
        HttpSession session = req.getSession(false);
        if (session != null) {
            UserLogin login = (UserLogin) session.getAttribute(SESSION_KEY);
            if (login != null) {
                return login;
            }
        }
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (LoginCookie.NAME.equals(c.getName())) {
                    try {
                        UserLogin login = checkToken(LoginCookieToken.decode(c.getValue()));
                        if (login != null) {
                            req.getSession(true).setAttribute(SESSION_KEY, login);
                            return login;
                        }
                    } catch (DbException e) {
                        Logs.APP_LOG.warn("could not check login cookie", e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks the password and logs the user in on the request's session; with rememberMe a
     * remember-me cookie is sent too.
     *
     * @return the login, or null for an unknown user or a wrong password
     * @throws LicensePolicyException when the licence has more users than it allows and the user is
     *                                no system admin
     */
    public UserLogin login(HttpServletRequest req, HttpServletResponse resp, String username, String password, boolean rememberMe) throws DbException, LicensePolicyException {
        if (username == null || password == null) {
            return null;
        }
        String hash = getPasswordHash(username);
        if (hash == null || !checkPassword(password, hash)) {
            return null;
        }
        LicenseInfo license = AppConfig.getsConfig() == null ? null : AppConfig.getsConfig().getLicense();
        if (license != null && license.getExcessFEUsers(this) > 0 && !hasSysAdminPrivileges(username)) {
            throw new LicensePolicyException("There are more users than your license allows. Ask an administrator to remove some.");
        }
        UserLogin login = new UserLogin(username, false);
        // A new session id; the attributes, such as the page to return to, move over.
        HttpSession oldSession = req.getSession(false);
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        if (oldSession != null) {
            for (Enumeration<?> e = oldSession.getAttributeNames(); e.hasMoreElements(); ) {
                String name = (String) e.nextElement();
                attrs.put(name, oldSession.getAttribute(name));
            }
            oldSession.invalidate();
        }
        HttpSession session = req.getSession(true);
        for (Map.Entry<String, Object> a : attrs.entrySet()) {
            session.setAttribute(a.getKey(), a.getValue());
        }
        session.setAttribute(SESSION_KEY, login);
        if (rememberMe) {
            resp.addCookie(makeCookie(username, hash, req.getContextPath() + "/", true).toCookie());
        }
        return login;
    }

    /**
     * Logs in with a token made by {@link #preCookUrl}, for one request.
     *
     * @return the login, or null when the token is missing, expired or not valid
     */
    public UserLogin login(HttpServletRequest req, HttpServletResponse resp, LoginCookieToken token) throws DbException {
        return checkToken(token);
    }

    /**
     * Makes a login cookie for the request's user, for a path under the context path.
     *
     * @param persistent whether it lasts beyond the browser session
     * @return the cookie, or null if no user is logged in
     */
    public LoginCookie preCookUrl(HttpServletRequest req, String path, boolean persistent) throws DbException {
        UserLogin user = getCurrentUser(req);
        if (user == null) {
            return null;
        }
        String hash = getPasswordHash(user.getUsername());
        return hash == null ? null : makeCookie(user.getUsername(), hash, req.getContextPath() + path, persistent);
    }

    public void logout(HttpServletRequest req, HttpServletResponse resp) throws DbException {
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.removeAttribute(SESSION_KEY);
        }
        Cookie c = new Cookie(LoginCookie.NAME, "");
        c.setPath(req.getContextPath() + "/");
        c.setMaxAge(0);
        resp.addCookie(c);
    }

    /**
     * A login made by the server for a known user, without a password.
     *
     * @return the login, or null if there is no such user
     */
    public UserLogin createTrustedUserLogin(String username) throws DbException {
        return getUser(username) == null ? null : new UserLogin(username, true);
    }

    //----------------------------------------------------------------------------------------------
    // private
    //----------------------------------------------------------------------------------------------

    private EavEntityCu userCu(String username) throws DbException {
        _Cu pk = _Cu.alloc().append(username);
        return new EavEntityCu(db.get(), E_USER, pk);
    }

    private String getPasswordHash(String username) throws DbException {
        synchronized (dbLock) {
            try {
                return userCu(username).getString(A_PASSWORD, null);
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
    }

    private UserLogin checkToken(LoginCookieToken token) throws DbException {
        if (token == null || token.getExpiry() < System.currentTimeMillis()) {
            return null;
        }
        String hash = getPasswordHash(token.getUsername());
        if (hash == null) {
            return null;
        }
        String expected = sign(token.getUsername(), token.getExpiry(), hash);
        if (!MessageDigest.isEqual(expected.getBytes(), token.getSignature().getBytes())) {
            return null;
        }
        return new UserLogin(token.getUsername(), false);
    }

    private LoginCookie makeCookie(String username, String hash, String path, boolean persistent) {
        long expiry = System.currentTimeMillis() + (persistent ? REMEMBER_SECONDS * 1000L : TOKEN_MS);
        LoginCookieToken token = new LoginCookieToken(username, expiry, sign(username, expiry, hash));
        return new LoginCookie(token, path, persistent ? REMEMBER_SECONDS : -1);
    }

    private static String sign(String username, long expiry, String passwordHash) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(passwordHash.getBytes("UTF-8"), "HmacSHA256"));
            return toHex(mac.doFinal((username + ":" + expiry).getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException("cannot sign login token", e);
        }
    }

    /**
     * @return "salt:hash" in hex, the hash being PBKDF2 of the password with the salt
     */
    public static String hashPassword(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return toHex(salt) + ":" + toHex(pbkdf2(password, salt));
    }

    public static boolean checkPassword(String password, String stored) {
        int colon = stored.indexOf(':');
        if (colon < 0) {
            return false;
        }
        byte[] salt = fromHex(stored.substring(0, colon));
        return MessageDigest.isEqual(pbkdf2(password, salt), fromHex(stored.substring(colon + 1)));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot hash password", e);
        }
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
