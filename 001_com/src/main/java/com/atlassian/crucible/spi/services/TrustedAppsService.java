/*
 * Adds the headers that identify a principal to an outgoing TrustedRequest.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.security.auth.trustedapps.request.TrustedRequest;
import com.evbevex.crucible.model.Principal;

public interface TrustedAppsService {
    void addRequestHeaders(Principal principal, TrustedRequest request);
}
