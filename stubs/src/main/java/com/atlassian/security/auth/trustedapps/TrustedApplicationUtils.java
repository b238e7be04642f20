/*
 * Copies the certificate's three Base64 fields into the request under these header names.
 */
package com.atlassian.security.auth.trustedapps;

import com.atlassian.security.auth.trustedapps.request.TrustedRequest;

/**
 * Stand-in for the trusted-applications library's helpers
 * (com.atlassian.security.auth.trustedapps.TrustedApplicationUtils): the request headers that carry
 * a certificate.
 */
public class TrustedApplicationUtils {
    public static final String HEADER_ID = "X-Seraph-Trusted-App-ID";
    public static final String HEADER_SECRET_KEY = "X-Seraph-Trusted-App-Key";
    public static final String HEADER_CERTIFICATE = "X-Seraph-Trusted-App-Cert";

    public static void addRequestParameters(EncryptedCertificate certificate, TrustedRequest request) {
        request.addRequestParameter(HEADER_ID, certificate.getID());
        request.addRequestParameter(HEADER_SECRET_KEY, certificate.getSecretKey());
        request.addRequestParameter(HEADER_CERTIFICATE, certificate.getCertificate());
    }
}
