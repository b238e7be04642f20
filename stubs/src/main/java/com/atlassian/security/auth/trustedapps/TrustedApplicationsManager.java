package com.atlassian.security.auth.trustedapps;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the trusted-applications library's manager
 * (com.atlassian.security.auth.trustedapps.TrustedApplicationsManager): this machine's own
 * application, with an RSA key pair made on first use and kept for the life of the process.
 */
public class TrustedApplicationsManager {
    private CurrentApplication currentApplication;

    public synchronized CurrentApplication getCurrentApplication() {
        if (currentApplication == null) {
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(2048);
                KeyPair keyPair = kpg.generateKeyPair();
                currentApplication = new CurrentApplication(idOf(keyPair), keyPair);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("RSA not available", e);
            }
        }
        return currentApplication;
    }

    /**
     * The id is the hex SHA-1 of the public key, so it names this key pair.
     */
    private static String idOf(KeyPair keyPair) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(keyPair.getPublic().getEncoded())) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
