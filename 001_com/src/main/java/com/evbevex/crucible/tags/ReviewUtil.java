package com.evbevex.crucible.tags;

import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.crucible.model.managers.GroupManager;
import com.evbevex.crucible.model.managers.ParticipantManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.reports.Period;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.Triple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReviewUtil {
    /**
     * Uses the current request's principal and no cache.
     */
    public static List<StateTransition> getStateActions(Review review) {
        return getStateActions(CrucibleFilter.getCurrentPrincipal(), review, null);
    }

    /**
     * Determine what possible state transitions may occur on a given review based on the given principal. If the given
     * principal is not the union of the principals in the project containing the given review who possess the
     * permission that governs each possible transition, then that transition is not returned in the List of available
     * transitions.
     *
     * @param cache may be null.
     * @return the legal transitions
     */
    public static List<StateTransition> getStateActions(Principal principal, Review review, AllowedTransitionsCache cache) {
        // The key holds the permission scheme, the principal's roles in the review and the state
        // name, never the principal itself, so principals with the same roles share a cached
        // entry.
        PrincipalReviewStringKey key =
                PrincipalReviewStringKey.create(principal, review, review.getState().getName());
        List<StateTransition> allowedTrans = (cache == null) ? null : cache.get(key);
        if (allowedTrans == null) {
            allowedTrans = new LinkedList<StateTransition>();
            List<StateTransition> trans = review.getState().getStateProgressionActions();
            StateTransition sendToMod = null;
            boolean approveIncluded = false;
            for (StateTransition t : trans) {
                if (principalCanDoReviewAction(principal, t.getActionName(), review)) {
                    // Submit is only remembered once the principal is found to be allowed it;
                    // approval may come before or after it in the list.
                    if (t.getActionName().equals("action:submitReview")) {
                        sendToMod = t;
                    }
                    if (t.getActionName().equals("action:approveReview")) {
                        approveIncluded = true;
                    }
                    allowedTrans.add(t);
                }
            }
            // If this user has approve rights then remove any Submit for Approval options as being an Approver
            // means you have the rights to do so as well.
            if (approveIncluded && sendToMod != null) {
                // When both submit and approve are allowed, only approve is offered.
                allowedTrans.remove(sendToMod);
            }
            if (cache != null) {
                // The cached list is the one returned, so callers must not change it.
                cache.put(key, allowedTrans);
            }
        }
        return allowedTrans;
    }

    public static boolean isShowDelete(Review review, CrucibleUser user) {
        // Delete is offered only for reviews in a dead state and only to a logged-in user.
        return  (ReviewUtil.canDoReviewAction("action:deleteReview", review) &&
                 user != null && review.getState().isDeadState());
    }

    public static boolean isShowComplete(Review review, CrucibleUser user) {
        return ReviewUtil.canDoReviewAction("action:completeReview", review) &&
                user != null && review.checkActiveReviewer(user) && review.getState().isReviewState();
    }

    public static boolean isShowUncomplete(Review review, CrucibleUser user) {
        return ReviewUtil.canDoReviewAction("action:uncompleteReview", review) &&
                user != null && review.checkCompletedReviewer(user) && review.getState().isReviewState();
    }

    public static boolean isShowEmailReview(Review review) {
        // Email and text views are mutually exclusive: email for named principals, text for the
        // anonymous principal, both needing action:viewReview.
        return !CrucibleFilter.getCurrentPrincipal().equals(Principal.Anonymous.ANON)
                && ReviewUtil.canDoReviewAction("action:viewReview", review);
    }

    public static boolean isShowTextReview(Review review) {
        return  CrucibleFilter.getCurrentPrincipal().equals(Principal.Anonymous.ANON)
                && ReviewUtil.canDoReviewAction("action:viewReview", review);
    }


    /**
     * Returns true if crucible user has not joined as a reviewer in the review and review.isAllowReviewerToJoin() is true
     * @param r the review
     * @param user the crucbile user
     * @throws DbException
     */
    public static boolean isShowJoinReview(Review r, CrucibleUser user) throws DbException {
        // An empty allowed-reviewers list on the project means any user may join.
        return r.isAllowReviewerToJoin() &&
                !isParticipant(r, user) &&
                (r.getProject().getAllowedReviewers().contains(user) || r.getProject().getAllowedReviewers().isEmpty()); // is allowed to
    }


    /**
     * A user is an 'allowed participant' in a review if they are allowed to participate in this review and have not already joined.
     * (It depends whether the project assigns an allowed group to this review).
     * If so they can be invited to join as a participant.
     * If not they will not be allowed to join.
     * @param r the review
     * @param user the crucbile user
     * @throws DbException
     */
    public static boolean isAllowedParticipant(Review r, CrucibleUser user) throws DbException {
        // Same test as isShowJoinReview, without requiring the review to allow reviewers to join.
        return !isParticipant(r, user) &&
                (r.getProject().getAllowedReviewers().contains(user) || r.getProject().getAllowedReviewers().isEmpty());
    }

    public static boolean isParticipant(Review r, CrucibleUser user) {
        return ParticipantManager.getByUser(r, user) != null;
    }

    public static boolean isInReview(Review r, CrucibleRevision fr) {
        return r.getAllReviewFileRevisions().contains(fr);
    }

    /**
     * override for use when principal is not necessarily the current user
     *
     * @param p Principal to be considered
     * @param actionName name of action to check
     * @param review Review context
     * @return true if p can do actionName in review
     */
    public static boolean principalCanDoReviewAction(Principal p, String actionName, Review review) {
        // Permissions come from the review's project's scheme, evaluated with that review as
        // context.
        PermissionScheme ps = review.getProject().getPermissionScheme();
        return PermissionManager.canPrincipalDoAction(ps, p, actionName, makeGroupManager(), review);
    }

    /**
     * Check if a Principal can perform a particular action in a Review.
     * @param p - the Principal to check
     * @param actionName - the name of the Action to be performed
     * @param review - the Review context
     * @param permissionsCache - may be null
     * @return true if permitted
     */
    public static boolean principalCanDoReviewAction(Principal p, String actionName, Review review,
                                                     ActionAllowedCache permissionsCache) {
        // The key ignores the principal's identity; see PrincipalReviewStringKey.
        PrincipalReviewStringKey key = PrincipalReviewStringKey.create(p, review, actionName);
        Boolean allowed = (permissionsCache == null) ? null : permissionsCache.get(key);
        if (allowed == null) {
            PermissionScheme ps = review.getProject().getPermissionScheme();
            allowed = PermissionManager.canPrincipalDoAction(ps, p, actionName, makeGroupManager(), review);
            if (permissionsCache != null) {
                permissionsCache.put(key, allowed);
            }
        }
        // A cached value is never null, since only the computed Boolean is stored.
        return allowed.booleanValue();
    }

    /**
     * filter the list of suspects down to those the principal can do.
     */
    public static Collection<UserActionManager.Action> actionsAllowedForPrincipal(Principal p,
                                                                Collection<UserActionManager.Action> actions,
                                                                Review review) {
        PermissionScheme ps = review.getProject().getPermissionScheme();
        return  PermissionManager.canPrincipalDoActions(ps, p, actions, makeGroupManager(), review);
    }

    /**
     * filter the list of suspects down to those the principal can do.
     */
    public static Collection<UserActionManager.Action> actionsAllowedForPrincipal(Principal p,
                                                                Collection<UserActionManager.Action> actions,
                                                                Review review,
                                                                AllowedActionsCache actionsCache) {
        if (actionsCache == null) {
            return actionsAllowedForPrincipal(p, actions, review);
        }
        // The key does not include the actions collection, so one cache must only ever be used
        // with the same set of candidate actions.
        PrincipalReviewKey key = PrincipalReviewKey.create(p, review);
        Collection<UserActionManager.Action> actionsList = actionsCache.get(key);
        if (actionsList == null) {
            actionsList = actionsAllowedForPrincipal(p, actions, review);
            actionsCache.put(key, actionsList);
        }
        return actionsList;
    }

    public static boolean principalCanDoProjectAction(Principal p, String actionName, Project project) {
        PermissionScheme ps = project.getPermissionScheme();
        // No review is passed, so review-role based grants cannot apply here.
        return PermissionManager.canPrincipalDoAction(ps, p, actionName, makeGroupManager(),null);
    }

    /**
     * A new GroupManager each call; groups are looked up by user name when the permission check
     * asks for them.
     */
    private static GroupManager makeGroupManager() {
        return new GroupManager() {
            public List<String> getPrincipalGroups(Principal p) throws DbException {
                UserManager feum = AppConfig.getsConfig().getUserManager();
                return feum.getGroupsForUser(p.getUserName());
            }
        };
    }

    /* check if the current user can do the supplied action in the context of the supplied Review */
    public static boolean canDoReviewAction(String actionName, Review review) {
        return principalCanDoReviewAction(CrucibleFilter.getCurrentPrincipal(), actionName, review);
    }

    /* Return the actions allowed for the current principal */
    public static Collection<UserActionManager.Action> actionsAllowedForReview(Collection<UserActionManager.Action> actions, Review review) {
        return actionsAllowedForPrincipal(CrucibleFilter.getCurrentPrincipal(), actions, review);
    }

    /* get the review if allowed, wraps in MaybeReview - is never null */
    public static MaybeReview getSecuredReviewById(Integer id) {
        Review r = ReviewManager.getReviewById(id);
        // A missing review still returns a MaybeReview, holding null and false, so callers never
        // get null.
        if (r == null) {
            Logs.APP_LOG.warn("Review with ID " + id + "not found while getting Review by ID");
            return new MaybeReview(r, false);
        }
        else {
            return new MaybeReview(r, canDoReviewAction("action:viewReview", r));
        }
    }

    /* as above but filters out deleted reviews - returns a filtered collection of MaybeReview objects */
    public static List<MaybeReview> getSecuredUndeadReviewsById(Collection<Integer> ids) {
        List<MaybeReview> reviews = new ArrayList<MaybeReview>();
        for (Integer id : ids) {
            MaybeReview mr  = getSecuredReviewById(id);
            // Missing and trashed reviews are dropped, but ones the principal may not view are
            // kept with their permission flag false.
            if (mr.getReview() != null && !mr.getReview().getState().isTrashMetaState()) {
                reviews.add(mr);
            }
        }
        return reviews;
    }
    /**
     * check if the supplied Principal can do action in any Project they are allowed access to
     * @return true if allowed
     */
    public static boolean principalCanDoAction(Principal p, String actionName) {
        return PermissionManager.canPrincipalDoActionInAnyProject(p, actionName, makeGroupManager());
    }

    /**
     * check if the current user can do action in any Project they are allowed access to
     * @return true if allowed
     */
    public static boolean canDoAction(String actionName) {
        return principalCanDoAction(CrucibleFilter.getCurrentPrincipal(), actionName);
    }

    /* check the user's permission on the project (permissions scheme) of the supplied project and if okay then
    return a query parameter string for use in a hyperlink. If not then return an empty string.
    */
    public static String getProjectKey(String projectKey) {
        if (StringUtils.isNotBlank(projectKey)) {
            ProjectManager projectManager = (ProjectManager) SpringContext.getComponent("projectManager");
            Project p = projectManager.getProjectByKey(projectKey);
            if (p != null) {
                if (ReviewUtil.principalCanDoProjectAction(CrucibleFilter.getCurrentPrincipal(), "action:createReview", p)) {
                    return "?projectKey=" + projectKey;
                }
                return "";
            }
        }
        return "";
    }
    /**
     * if value IS null return defaultVal else return value
     */
    public static Object valueOrDefault(Object value, Object defaultVal) {
        return (value == null) ? defaultVal : value;
    }

    /**
     * take a number and units value and make the appropriate period relative to now
     */
    public static Period makePeriod(int count, String units) {
        int u = Period.DAYS;
        // Only the first letter is examined, so "m" and "minutes" both mean months; an empty units
        // string throws from charAt before the switch.
        char firstLetter = units.toLowerCase().charAt(0);
        switch (firstLetter) {
            case 'd':
                u = Period.DAYS;
                break;
            case 'h':
                u = Period.HOURS;
                break;
            case 'm':
                u = Period.MONTHS;
                break;
            case 'w':
                u = Period.WEEKS;
                break;
            default:
                throw new IllegalArgumentException("Unknown unit: " + units + "use hours, days, weeks, months");
        }
        Period p = new Period();
        // The period is count units back from now; e.g. count 3 with "weeks" starts three weeks
        // ago.
        p.tMinus(count, u);
        return p;
    }

    public static class PrincipalReviewKey extends Pair<Integer, Integer> {
        private PrincipalReviewKey(Integer comp1, Integer comp2) {
            super(comp1, comp2);
        }

        /**
         * Caches permission checks per permission scheme and role combination; a null principal or
         * a non-participant gets role bits 0.
         */
        public static PrincipalReviewKey create(Principal p, Review review) {
            int permissionScheme = review.getProject().getPermissionScheme().getId();
            int participations = 0;
            if (p != null) {
                for (ReviewParticipant rp : review.getParticipants()) {
                    if (rp.getUser().getUserName().equals(p.getUserName())) {
                        // Role bits: author 1, moderator 2, reviewer 4; e.g. an author who also
                        // reviews gives 5. If several participants match the user name, the last
                        // one wins.
                        participations = (rp.isAuthor() ? 0b001 : 0) +
                                          (rp.isModerator() ? 0b010 : 0) +
                                          (rp.isReviewer() ? 0b100 : 0);
                    }
                }
            }
            return new PrincipalReviewKey(permissionScheme, participations);
        }
    }

    public static class PrincipalReviewStringKey extends Triple<Integer, Integer, String> {
        private PrincipalReviewStringKey(int permissionScheme, int participations, String string) {
            super(permissionScheme,  participations, string);
        }
        public static PrincipalReviewStringKey create(Principal p, Review review, String s) {
            PrincipalReviewKey k = PrincipalReviewKey.create(p, review);
            return new PrincipalReviewStringKey(k.getFirst().intValue(), k.getSecond().intValue(), s);
        }
    }

    @SuppressWarnings("serial")
    public static class AllowedTransitionsCache extends HashMap<PrincipalReviewStringKey, List<StateTransition>> {
    }

    @SuppressWarnings("serial")
    public static class ActionAllowedCache extends HashMap<PrincipalReviewStringKey, Boolean> {
    }

    @SuppressWarnings("serial")
    public static class AllowedActionsCache extends HashMap<PrincipalReviewKey, Collection<UserActionManager.Action>> {
    }

}
