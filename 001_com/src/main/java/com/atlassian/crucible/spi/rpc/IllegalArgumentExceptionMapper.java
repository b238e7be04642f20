package com.atlassian.crucible.spi.rpc;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Bad input that a resource refuses with an IllegalArgumentException (a createReview without a
 * ReviewData, an unknown state name) answers 400 with an ErrorBody, as NotFoundException answers
 * 404.
 */
@Provider
public class IllegalArgumentExceptionMapper implements ExceptionMapper<IllegalArgumentException> {
    public Response toResponse(IllegalArgumentException e) {
        return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorBody("IllegalArgument", e.getMessage())).build();
    }
}
