/*
 * Adds trusted-application credentials to an outgoing request. For a real principal, the current
 * application encodes the user name into an encrypted certificate, which TrustedApplicationUtils
 * writes onto the request.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.services.TrustedAppsService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.security.auth.trustedapps.CurrentApplication;
import com.atlassian.security.auth.trustedapps.EncryptedCertificate;
import com.atlassian.security.auth.trustedapps.TrustedApplicationUtils;
import com.atlassian.security.auth.trustedapps.TrustedApplicationsManager;
import com.atlassian.security.auth.trustedapps.request.TrustedRequest;
import com.evbevex.crucible.model.Principal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("trustedApps")
@AvailableToPlugins
public class DefaultTrustedAppsService implements TrustedAppsService
{
    private final TrustedApplicationsManager trustedAppsManager;

    @Autowired
    public DefaultTrustedAppsService(final TrustedApplicationsManager trustedAppsManager)
    {
        this.trustedAppsManager = trustedAppsManager;
    }

    public void addRequestHeaders(final Principal principal, final TrustedRequest request)
    {
        // Null and anonymous principals leave the request unchanged, so such calls go out without
        // trusted-app credentials.
        if (principal != null && principal != Principal.Anonymous.ANON)
        {
            CurrentApplication currentApp = trustedAppsManager.getCurrentApplication();
            EncryptedCertificate cert = currentApp.encode(principal.getUserName());
            TrustedApplicationUtils.addRequestParameters(cert, request);
        }
    }

}
