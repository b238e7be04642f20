package com.atlassian.crucible.spi.rpc;

import com.evbevex.fisheye.util.Pair;

import java.util.Date;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * A GET whose answer carries Last-Modified and ETag, and that answers 304 Not Modified when the
 * request's conditions show the client already holds the current state.
 */
public abstract class ConditionalGet<T> {

    public abstract Pair<Date, EntityTag> getLastChange();

    protected abstract T doGet() throws Exception;

    public static <T> Response doConditionalGet(Request request, ConditionalGet<T> get) throws Exception {
        final Pair<Date, EntityTag> lastChange = get.getLastChange();
        if (lastChange == null) {
            return Response.ok(get.doGet()).build();
        }
        final Response.ResponseBuilder notModified = request.evaluatePreconditions(lastChange.getFirst(), lastChange.getSecond());
        if (notModified != null) {
            return notModified.build();
        }
        return Response.ok(get.doGet()).lastModified(lastChange.getFirst()).tag(lastChange.getSecond()).build();
    }
}
