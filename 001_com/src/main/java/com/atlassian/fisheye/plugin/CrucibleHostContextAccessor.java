/*
 * Supplies the host context accessor used when a Spring transaction manager exists, by passing
 * that manager to the Spring-based accessor from SAL; FisheyeHostContextAccessorFactory selects
 * and builds it.
 */
package com.atlassian.fisheye.plugin;

import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.sal.spi.HostContextAccessor;
import com.atlassian.sal.spring.component.SpringHostContextAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;

@AvailableToPlugins(HostContextAccessor.class)
public class CrucibleHostContextAccessor extends SpringHostContextAccessor {


    @Autowired
    public CrucibleHostContextAccessor(PlatformTransactionManager transactionManager) {
        super(transactionManager);
    }
}
