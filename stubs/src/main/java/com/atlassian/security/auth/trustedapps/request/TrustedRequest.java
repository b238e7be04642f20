package com.atlassian.security.auth.trustedapps.request;

/**
 * Stand-in for the trusted-applications library's outgoing request
 * (com.atlassian.security.auth.trustedapps.request.TrustedRequest): takes the request parameters
 * (headers) that carry the certificate.
 */
public interface TrustedRequest {
    void addRequestParameter(String name, String value);
}
