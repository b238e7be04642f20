package com.evbevex.crucible.model;

/**
 * Someone the permission checks are made for: a logged-in user or the anonymous principal.
 */
public interface Principal {
    String getUserName();

    public static final class Anonymous implements Principal {
        public static final Anonymous ANON = new Anonymous();

        private Anonymous() {
        }

        public String getUserName() {
            return null;
        }

        public String toString() {
            return "anonymous";
        }
    }
}
