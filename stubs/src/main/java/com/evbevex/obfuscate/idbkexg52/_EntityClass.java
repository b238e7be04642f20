/*
 * Stand-in for the entity class component of the embedded ordered item store under
 * com.evbevex.obfuscate.idbkexg52: a numbered component that items start with or carry. Not the
 * original library.
 */
package com.evbevex.obfuscate.idbkexg52;

public final class _EntityClass {
    private final long id;

    public _EntityClass(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof _EntityClass && ((_EntityClass) o).id == id;
    }

    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    public String toString() {
        return "E" + id;
    }
}
