/*
 * Unchecked JAX-RS exception that answers 403 Forbidden with an ErrorBody coded NotPermitted. The
 * message is kept in its own field because the superclass constructor used here takes only the
 * response.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.rpc.ErrorBody;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class NotPermittedException extends WebApplicationException {
    private final String message;

    public NotPermittedException(String message) {
        super(Response.status(Response.Status.FORBIDDEN).entity(new ErrorBody("NotPermitted", message)).build());
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
