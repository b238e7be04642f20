package com.atlassian.security.auth.trustedapps;

/**
 * Stand-in for the trusted-applications library's certificate
 * (com.atlassian.security.auth.trustedapps.EncryptedCertificate): the application id, the secret
 * key encrypted with the application's private key, and the user certificate encrypted with that
 * secret key, each Base64 encoded.
 */
public class EncryptedCertificate {
    private final String id;
    private final String secretKey;
    private final String certificate;

    public EncryptedCertificate(String id, String secretKey, String certificate) {
        this.id = id;
        this.secretKey = secretKey;
        this.certificate = certificate;
    }

    public String getID() {
        return id;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getCertificate() {
        return certificate;
    }
}
