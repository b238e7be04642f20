/*
 * JAXB-bindable permanent id that wraps a string. The type parameter only tags what the id refers
 * to and is erased at runtime.
 */
package com.atlassian.crucible.spi;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PermId<T> {
    private String id;

    public PermId() {
    }

    public PermId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Compares only the id string, so a PermId<ReviewData> and a PermId<CommentData> with the same
     * string are equal. A PermId with a null id equals nothing, itself included, yet it hashes to
     * 0.
     */
    public boolean equals(Object o) {
        return o instanceof PermId && id != null && id.equals(((PermId) o).id);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Returns null when no id has been set.
     */
    public String toString() {
        return id;
    }
}
