/*
 * Registers, for application/xml, a plain JAXB context built over the shared types list with no
 * extra properties.
 */
package com.atlassian.crucible.spi.rpc;

import java.util.Collections;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * XML JAXB context resolver
 */
@Produces("application/xml")
@Consumes("application/xml")
@Provider
public class XMLJAXBContextResolver extends AbstractJAXBContextResolver
{
    public XMLJAXBContextResolver() throws JAXBException
    {
        // A JAXBException from building the context escapes the constructor, so the provider
        // cannot be created.
        super(JAXBContext.newInstance(types, Collections.<String, Object>emptyMap()));
    }
}
