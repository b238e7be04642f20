/*
 * Registers, for application/json, a Jersey JSON JAXB context built over the shared types list
 * with one fixed set of settings.
 */
package com.atlassian.crucible.spi.rpc;

import com.sun.jersey.api.json.JSONJAXBContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBException;

/**
 * JSON JAXB context resolver
 *
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Provider
public class JSONJAXBContextResolver extends AbstractJAXBContextResolver
{
    /**
     * Built once in the static block and wrapped unmodifiable, so every resolver instance uses the
     * same settings.
     */
    private static final Map<String, Object> properties;
    static
    {
        final Map<String, String> namespaces = new HashMap<String, String>();
        // Maps the XML Schema instance namespace to the prefix xsi when XML names are turned into
        // JSON names.
        namespaces.put("http://www.w3.org/2001/XMLSchema-instance", "xsi");
        final Map<String, Object> props = new HashMap<String, Object>();
        // Root unwrapping is off, and the mapped Jettison notation chooses how elements and
        // attributes are laid out in JSON.
        props.put("com.sun.jersey.impl.json.root.unwrapping", Boolean.FALSE);
        props.put("com.sun.jersey.impl.json.enabled", Boolean.TRUE);
        props.put("com.sun.jersey.impl.json.notation", JSONJAXBContext.JSONNotation.MAPPED_JETTISON);
        props.put("com.sun.jersey.impl.json.xml.to.json.ns", namespaces);
        properties = Collections.unmodifiableMap(props);
    }

    public JSONJAXBContextResolver() throws JAXBException
    {
        // A JAXBException while building the context escapes the constructor, so the provider
        // cannot be created.
        super(new JSONJAXBContext(types, properties));
    }
}
