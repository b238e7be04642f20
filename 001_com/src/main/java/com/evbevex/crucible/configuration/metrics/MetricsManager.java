/*
 * A single shared instance hands out metrics configs by version. Definitions are read through the
 * current Hibernate session, parsed once and cached for the life of the instance. Both methods are
 * synchronized, so in this process the cache and the creation of the default are never used by two
 * threads at once.
 */
package com.evbevex.crucible.configuration.metrics;

import com.evbevex.crucible.hibernate.HibernateUtil;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

/**
 * Hands out the metrics configurations stored in the database by version. The first use on an
 * empty database stores the default definition as version 1.
 */
public class MetricsManager {
    public static final MetricsManager INSTANCE = new MetricsManager();

    static final String DEFAULT_DEFINITION =
            "comment|rank|Rank|1=Major;2=Minor;3=Cosmetic\n" +
            "comment|classification|Classification|1=Missing;2=Extra;3=Wrong;4=Unclear\n";

    private final Map<Integer, MetricsConfig> configs = new HashMap<Integer, MetricsConfig>();

    private MetricsManager() {
    }

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    public synchronized Integer getLatestVersion() {
        Integer latest = (Integer) session().createQuery("select max(def.version) from MetricsConfigDef def").uniqueResult();
        if (latest == null) {
            // With no definition rows yet, the default is saved as version 1 in the caller's
            // session and 1 is returned.
            session().save(new MetricsConfigDef(1, DEFAULT_DEFINITION));
            latest = 1;
        }
        return latest;
    }

    /**
     * Null when no definition has this version.
     */
    public synchronized MetricsConfig getConfig(Integer version) {
        MetricsConfig mc = configs.get(version);
        // Missing versions are not cached, so a later call queries the session again.
        if (mc == null) {
            MetricsConfigDef def = (MetricsConfigDef) session().get(MetricsConfigDef.class, version);
            if (def == null) {
                return null;
            }
            mc = new MetricsConfig(version, def.getDefinition());
            configs.put(version, mc);
        }
        return mc;
    }
}
