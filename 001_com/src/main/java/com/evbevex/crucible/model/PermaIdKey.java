/*
 * Value pair of a text key and a number, printed as the key, a hyphen, then the number, with
 * equality and hashing over both parts.
 */
package com.evbevex.crucible.model;

/**
 * The project key and number of a review perma id, e.g. CR-12. Mapped as a component of
 * ReviewPermaId.
 */
public class PermaIdKey {
    public String key;
    public int number;

    public PermaIdKey() {
    }

    public PermaIdKey(String key, int number) {
        this.key = key;
        this.number = number;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Key "CR" with number 12 gives "CR-12". A null key prints as "null-12".
     */
    public String toString() {
        return key + "-" + number;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PermaIdKey)) return false;
        PermaIdKey other = (PermaIdKey) o;
        // A null key equals only another null key, and the numbers must match as well.
        return number == other.number && (key == null ? other.key == null : key.equals(other.key));
    }

    public int hashCode() {
        // Key "A" (hash 65) with number 3 gives 65 * 31 + 3 = 2018.
        return (key == null ? 0 : key.hashCode()) * 31 + number;
    }
}
