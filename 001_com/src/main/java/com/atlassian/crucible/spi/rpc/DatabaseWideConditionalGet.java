/*
 * Supplies a last-change stamp, a time plus an entity tag, that getLastChange reports for
 * conditional GETs. The stamp lives in static state, so every instance and every subclass reports
 * the same value. The class initializer sets the first stamp. After that, update is the only way
 * the stamp changes. The nested Hibernate interceptor forwards each callback to a wrapped
 * interceptor and, after saves, dirty flushes, deletes and collection changes, calls update.
 * Clients therefore see a new tag after any such write made through an interceptor of this kind in
 * the same JVM.
 */
package com.atlassian.crucible.spi.rpc;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.evbevex.fisheye.util.Pair;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

import javax.ws.rs.core.EntityTag;

import org.hibernate.CallbackException;
import org.hibernate.EmptyInterceptor;
import org.hibernate.EntityMode;
import org.hibernate.Interceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

/**
 * A conditional get rpc call based on when the database was last modified by this fisheye instance.
 * Note that to use this you must also include {@link com.atlassian.crucible.spi.rpc.DatabaseWideConditionalGet.HibernateUpdateInterceptor} in your Hibernate model.
 *
 * Note that this interceptor does not take into account changes committed directly to the fisheye database, outside this fisheye instance
 */
public abstract class DatabaseWideConditionalGet<T> extends ConditionalGet<T>
{
    /**
     * Serialises updates so each one takes its own seq value and publishes its pair as a single
     * step.
     */
    private final static Object LOCK = new Object();
    /**
     * Volatile so getLastChange sees the newest pair without taking LOCK. Readers never see a
     * half-built stamp because the pair is replaced whole, not modified in place.
     */
    private static volatile Pair<Date, EntityTag> lastModified;
    /**
     * Appended to the tag so two updates in the same millisecond still give different tags. It is
     * only read and incremented inside LOCK.
     */
    private static long seq = 0L;

    static
    {
        // Runs at class load so getLastChange has a stamp to return before the first database
        // write.
        update();
    }

    /**
     * Must be registered with Hibernate for the shared stamp to move. Callbacks that only read or
     * inspect entities forward to the target without touching the stamp.
     */
    public static class HibernateUpdateInterceptor implements Interceptor
    {
        private final Interceptor target;

        /**
         * Creates a default {@link com.atlassian.crucible.spi.rpc.DatabaseWideConditionalGet.HibernateUpdateInterceptor} with an {@link org.hibernate.EmptyInterceptor} target that does nothing.
         */
        public HibernateUpdateInterceptor() {
            // An anonymous subclass of EmptyInterceptor, whose callbacks do nothing and return
            // Hibernate's defaults, so this wrapper only adds the stamp updates.
            this(new EmptyInterceptor() {});
        }

        /**
         * @param target The target interceptor that will get called to before this interceptor takes action
         */
        public HibernateUpdateInterceptor(Interceptor target) {
            // Rejecting null here lets every forwarding method call target without a check.
            if(target != null) {
                this.target = target;
            } else {
                throw new IllegalArgumentException("'interceptor' cannot be null");
            }
        }

        public boolean onLoad(Object o, Serializable serializable, Object[] objects, String[] strings, Type[] types) throws CallbackException
        {
            return target.onLoad(o, serializable, objects, strings, types);
        }

        public boolean onFlushDirty(Object o, Serializable serializable, Object[] objects, Object[] objects1, String[] strings, Type[] types) throws CallbackException
        {
            // The target runs first and its answer is returned unchanged. If the target throws,
            // update is skipped and the stamp stays as it was.
            boolean result = target.onFlushDirty(o, serializable, objects, objects1, strings, types);
            update();
            return result;
        }

        public boolean onSave(Object o, Serializable serializable, Object[] objects, String[] strings, Type[] types) throws CallbackException
        {
            boolean result =  target.onSave(o, serializable, objects, strings, types);
            update();
            return result;
        }

        public void onDelete(Object o, Serializable serializable, Object[] objects, String[] strings, Type[] types) throws CallbackException
        {
            target.onDelete(o, serializable, objects, strings, types);
            update();
        }

        public void onCollectionRecreate(Object o, Serializable serializable) throws CallbackException
        {
            target.onCollectionRecreate(o, serializable);
            update();
        }

        public void onCollectionRemove(Object o, Serializable serializable) throws CallbackException
        {
            target.onCollectionRemove(o, serializable);
            update();
        }

        public void onCollectionUpdate(Object o, Serializable serializable) throws CallbackException
        {
            target.onCollectionUpdate(o, serializable);
            update();
        }

        /**
         * The flush hooks only forward. The stamp moves on the per-entity and per-collection
         * callbacks instead.
         */
        public void preFlush(Iterator iterator) throws CallbackException
        {
            target.preFlush(iterator);
        }

        public void postFlush(Iterator iterator) throws CallbackException
        {
            target.postFlush(iterator);
        }

        public Boolean isTransient(Object o)
        {
            return target.isTransient(o);
        }

        public int[] findDirty(Object o, Serializable serializable, Object[] objects, Object[] objects1, String[] strings, Type[] types)
        {
            return target.findDirty(o, serializable, objects, objects1, strings, types);
        }

        public Object instantiate(String s, EntityMode entityMode, Serializable serializable) throws CallbackException
        {
            return target.instantiate(s, entityMode, serializable);
        }

        public String getEntityName(Object o) throws CallbackException
        {
            return target.getEntityName(o);
        }

        public Object getEntity(String s, Serializable serializable) throws CallbackException
        {
            return target.getEntity(s, serializable);
        }

        public void afterTransactionBegin(Transaction transaction)
        {
            target.afterTransactionBegin(transaction);
        }

        public void beforeTransactionCompletion(Transaction transaction)
        {
            target.beforeTransactionCompletion(transaction);
        }

        public void afterTransactionCompletion(Transaction transaction)
        {
            target.afterTransactionCompletion(transaction);
        }

        public String onPrepareStatement(String s)
        {
            return target.onPrepareStatement(s);
        }
    }

    @Override
    public Pair<Date, EntityTag> getLastChange() throws NotFoundException
    {
        // Returns the shared stamp. It is set at class load, so it is never null, and this
        // override never throws NotFoundException.
        return lastModified;
    }

    private static void update()
    {
        // The clock is read before the lock is taken. Under contention, a stamp with a higher seq
        // can therefore carry a slightly earlier time, but its tag still differs.
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            // For example, now = 5000 and seq = 7 give the tag "5000-7" and leave seq at 8.
            lastModified = new Pair<Date, EntityTag>(new Date(now), new EntityTag(String.format("%d-%d", now, seq++)));
        }
    }
}
