/*
 * Holds a Perforce job's name and its spec fields. The fields keep the order in which they were
 * first set.
 */
package com.evbevex.fisheye.perforce.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Perforce job: its name and the fields of its spec ("Status", "User", "Description", ...).
 */
public class P4Job {
    private final String name;
    /**
     * A LinkedHashMap keeps insertion order. Setting a field again replaces its value but keeps
     * its first position.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public P4Job(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live map, so changes through it change the job.
     */
    public Map<String, String> getFields() {
        return fields;
    }

    public String getField(String field) {
        return fields.get(field);
    }

    public void setField(String field, String value) {
        fields.put(field, value);
    }

    public String toString() {
        return name;
    }
}
