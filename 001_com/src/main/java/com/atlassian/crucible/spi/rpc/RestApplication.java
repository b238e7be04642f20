package com.atlassian.crucible.spi.rpc;

import com.evbevex.fisheye.config.SpringContext;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;
import javax.xml.bind.JAXBException;

/**
 * The REST resources for the Jersey servlet: the resources are the Spring beans (so their services
 * are injected), served with the XML and JSON context resolvers.
 */
public class RestApplication extends Application {
    public Set<Object> getSingletons() {
        Set<Object> singletons = new HashSet<Object>();
        singletons.add(SpringContext.getComponent("restReviewService"));
        singletons.add(SpringContext.getComponent("restProjectService"));
        singletons.add(SpringContext.getComponent("restRepositoryService"));
        singletons.add(SpringContext.getComponent("restSearchService"));
        singletons.add(SpringContext.getComponent("restUserService"));
        singletons.add(new IllegalArgumentExceptionMapper());
        try {
            singletons.add(new XMLJAXBContextResolver());
            singletons.add(new JSONJAXBContextResolver());
        } catch (JAXBException e) {
            throw new IllegalStateException("Cannot build the REST JAXB contexts", e);
        }
        return singletons;
    }
}
