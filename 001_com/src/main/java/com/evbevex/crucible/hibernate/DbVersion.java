package com.evbevex.crucible.hibernate;

/**
 * Maps the single version row; getters always report the compiled constants, id 1 and version 29.
 */
public class DbVersion {
    public static final int DATABASE_VERSION_ID = 1;
    public static final int DATABASE_VERSION = 29;

    public Integer getId() {
        return new Integer(DATABASE_VERSION_ID);
    }

    // The setter ignores its argument so the id always stays 1.
    private void setId(Integer dbId) {
    }

    public Integer getVersion() {
        return new Integer(DATABASE_VERSION);
    }

    private void setVersion(Integer dbVersion) {
    }
}
