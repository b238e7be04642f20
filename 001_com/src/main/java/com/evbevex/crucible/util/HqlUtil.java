package com.evbevex.crucible.util;

import java.util.Collection;
import java.util.Iterator;

import org.hibernate.Query;

/**
 * Small helpers for building HQL and reading its results.
 */
public class HqlUtil {

    /**
     * Appends a condition: the first one (where is null or empty) starts the where clause, later
     * ones are joined with logic. A null condition leaves where as it is.
     */
    public static String whereBuilder(String where, String condition, String logic) {
        if (condition == null) {
            return where;
        }
        if (where == null || where.length() == 0) {
            return " where " + condition + " ";
        }
        return where + logic + " " + condition + " ";
    }

    /**
     * Adds up a count query's results, e.g. one count per group; an empty result counts 0.
     */
    public static Long getCountFromSet(Collection results) {
        long total = 0;
        for (Object o : results) {
            if (o instanceof Number) {
                total += ((Number) o).longValue();
            }
        }
        return total;
    }

    public static Object getFirstResultOrNull(Query q) {
        q.setMaxResults(1);
        Iterator it = q.list().iterator();
        return it.hasNext() ? it.next() : null;
    }
}
