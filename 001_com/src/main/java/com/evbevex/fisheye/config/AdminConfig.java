package com.evbevex.fisheye.config;

import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.user.UserManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The root admin password, kept in config.xml as a hash (the config's admin-hash attribute).
 * Nothing is saved here: callers save the config.
 */
public class AdminConfig {
    private final ConfigDocument.Config config;

    public AdminConfig(ConfigDocument.Config config) {
        this.config = config;
    }

    /**
     * Setup is done once an admin password has been set.
     */
    public boolean haveDoneInitialSetup() {
        return config.isSetAdminHash();
    }

    public boolean isAdminEnabled() {
        return config.isSetAdminHash() && config.getAdminHash().length() > 0;
    }

    /**
     * A null password removes the stored hash. A password is stored salted, as user passwords are.
     */
    public void updateAdminPassword(String password) {
        if (password == null) {
            if (config.isSetAdminHash()) {
                config.unsetAdminHash();
            }
        } else {
            config.setAdminHash(UserManager.hashPassword(password));
        }
    }

    /**
     * A stored hash without a salt, as earlier versions wrote it, is still read.
     */
    public boolean verifyAdminPassword(String password) {
        if (password == null || !isAdminEnabled()) {
            return false;
        }
        String stored = config.getAdminHash();
        return stored.indexOf(':') < 0 ? stored.equals(hash(password)) : UserManager.checkPassword(password, stored);
    }

    /**
     * The unsalted SHA-256 of the password, in hex, that earlier versions stored.
     */
    static String hash(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
