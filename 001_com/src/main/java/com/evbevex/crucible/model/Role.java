package com.evbevex.crucible.model;

/**
 * A part a user plays in a review; the name is what RolePA rows store as their pid.
 */
public class Role {
    private final String name;
    private final int id;

    public Role(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String toString() {
        return name;
    }
}
