package com.atlassian.crucible.spi.rpc;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.util.Pair;

import java.util.Date;

import javax.ws.rs.core.EntityTag;

/**
 * A conditional get rpc call that acknowledges the ConditionalGet framework, but returns a fixed Etag that does
 * not refresh when the data changes.
 *
 * This is a good choice if you don't expect that any of the data expected as a result of this REST call to change
 * very regularly.  If it does change frequently, consider using DatabaseWideConditionalGet instead.
 */
public abstract class ImmutableConditionalGet<T> extends ConditionalGet<T>
{
    private final Pair<Date, EntityTag> lastMod;

    /**
     * Date and tag come from application start, so they change only on restart. Until then a
     * client's cached copy stays valid.
     */
    protected ImmutableConditionalGet()
    {
        this.lastMod = new Pair<Date, EntityTag>(new Date(AppConfig.START_TIME), new EntityTag(String.valueOf(AppConfig.START_TIME)));
    }

    /**
     * The given pair is returned as is, including null.
     */
    protected ImmutableConditionalGet(Pair<Date, EntityTag> lastMod)
    {
        this.lastMod = lastMod;
    }


    @Override
    public Pair<Date, EntityTag> getLastChange()
    {
        return lastMod;
    }
}
