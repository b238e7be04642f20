package com.atlassian.security.auth.trustedapps;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Stand-in for the trusted-applications library's own application
 * (com.atlassian.security.auth.trustedapps.CurrentApplication): encodes a user name into a
 * certificate with this application's key pair. The certificate text is the issue time and the
 * user name on separate lines, encrypted with a fresh AES key; the AES key is encrypted with the
 * private RSA key so holders of the public key can read it.
 */
public class CurrentApplication {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String id;
    private final KeyPair keyPair;

    public CurrentApplication(String id, KeyPair keyPair) {
        this.id = id;
        this.keyPair = keyPair;
    }

    public String getID() {
        return id;
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    public EncryptedCertificate encode(String userName) {
        try {
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(128);
            SecretKey secret = kg.generateKey();

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
            String encodedKey = Base64.getEncoder().encodeToString(rsa.doFinal(secret.getEncoded()));

            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, secret);
            String cert = System.currentTimeMillis() + "\n" + userName;
            String encodedCert = Base64.getEncoder().encodeToString(aes.doFinal(cert.getBytes(UTF8)));
            return new EncryptedCertificate(id, encodedKey, encodedCert);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encode trusted application certificate", e);
        }
    }
}
