/*
 * Comparators that order reviews by creation date, by workflow state, or by the role a given user
 * holds in each review. All of them take raw Objects and cast them to Review, so any other element
 * type fails with ClassCastException.
 */
package com.evbevex.crucible.util;

import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.StateManager;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReviewComparators {
    public static class OldestFirstComparator implements Comparator {
        public static final OldestFirstComparator INSTANCE = new OldestFirstComparator();

        public int compare(Object o1, Object o2) {
            Review a, b;
            a = (Review) o1;
            b = (Review) o2;

            return a.getCreateDate().compareTo(b.getCreateDate());
        }
    }

    public static class NewestFirstComparator extends OldestFirstComparator {
        public static final NewestFirstComparator INSTANCE = new NewestFirstComparator();

        public int compare(Object o1, Object o2) {

            // Reverses the ascending creation-date order of the parent class.
            return -super.compare(o1, o2);
        }
    }

    public static class StateComparator implements Comparator {
        public static final StateComparator INSTANCE = new StateComparator();
        /**
         * The state order is copied from StateManager once, when the class is loaded. A state
         * missing from the list gets index -1 and sorts before every listed state.
         */
        private static List states = new LinkedList();

        static {
            states.addAll(StateManager.INSTANCE.getStates());
        }

        public int compare(Object o1, Object o2) {
            Review a, b;
            a = (Review) o1;
            b = (Review) o2;
            return states.indexOf(a.getState()) - states.indexOf(b.getState());
        }
    }

    public static class RoleComparator implements Comparator {
        private List roles;
        private CrucibleUser user;

        public RoleComparator(List roleOrder, CrucibleUser user) {
            roles = roleOrder;
            this.user = user;
        }

        public int compare(Object o1, Object o2) {
            Review a, b;
            a = (Review) o1;
            b = (Review) o2;
            // Orders reviews by the position of the user's highest role in roleOrder. A user
            // holding none of the listed roles gets null, and indexOf(null) yields -1 when
            // roleOrder holds no null, so that review sorts first.
            return roles.indexOf(getHighestRole(roles, a.getUsersRoles(user))) - roles.indexOf(getHighestRole(roles, b.getUsersRoles(user)));
        }

        /**
         * The highest role is the first entry of roleOrder that the user holds, so earlier entries
         * outrank later ones.
         */
        private Role getHighestRole(List roleOrder, List userRoles) {
            for (Iterator iterator = roleOrder.iterator(); iterator.hasNext();) {
                Role role = (Role) iterator.next();
                if (userRoles.contains(role)) {
                    return role;
                }
            }
            return null;
        }
    }
}
