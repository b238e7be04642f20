/*
 * Unchecked JAX-RS exception that answers 404 with an ErrorBody coded NotFound. The message is
 * kept in its own field because the superclass constructor used here takes only the response.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.rpc.ErrorBody;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class NotFoundException extends WebApplicationException {
    private final String message;

    public NotFoundException(String message) {
        super(Response.status(Response.Status.NOT_FOUND).entity(new ErrorBody("NotFound", message)).build());
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
