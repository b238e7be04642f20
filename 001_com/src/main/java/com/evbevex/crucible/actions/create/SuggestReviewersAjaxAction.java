/*
 * Builds a ranked list of suggested reviewers for the current review. execute feeds each
 * repository-backed file revision to SuggestedReviewerManager and sums their line counts. It then
 * tops the list up with shuffled allowed users, sets review counts and sorts with a comparator
 * weighted by the project's config. The two getters cap what is returned at the config's
 * suggestMax.
 */
package com.evbevex.crucible.actions.create;

import com.evbevex.crucible.actions.AjaxResponse;
import com.evbevex.crucible.actions.ReviewBaseAction;
import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.SuggestedReviewer;
import com.evbevex.crucible.model.SuggestedReviewerConfig;
import com.evbevex.crucible.model.managers.SuggestedReviewerManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.logging.Logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuggestReviewersAjaxAction extends ReviewBaseAction implements AjaxResponse {

    private String errorMsg = "";
    private boolean worked = true;
    private String attachMethod;
    private String fromRevision;

    /**
     * Sum of line counts of the repository revisions visited. Zero makes isShowLOCData false, and
     * execute then offers all remaining allowed users.
     */
    private int totalLOC;

    private List<SuggestedReviewer> suggestedReviewers = new ArrayList<SuggestedReviewer>();

    private SuggestedReviewerConfig getConfig() {
        return getProject().getSuggestedReviewerConfig();
    }

    /**
     * Caps at suggestMax: with a max of 5, three reviewers return all three, while eight return
     * the first five in sorted order.
     */
    public SuggestedReviewer[] getSuggestedReviewers() {
        int max = getConfig().getSuggestMax();
        if (suggestedReviewers.size() < max) {
            max = suggestedReviewers.size();
        }
        return suggestedReviewers.subList(0, max).toArray(new SuggestedReviewer[max]);
    }

    public int getSuggestionCount() {
        int max = getConfig().getSuggestMax();
        if (suggestedReviewers.size() < max) {
            return suggestedReviewers.size();
        }
        return max;
    }

    public boolean isShowLOCData() {
        return totalLOC > 0;
    }

    public String getAttachMethod() {
        return attachMethod;
    }

    public void setAttachMethod(String attachMethod) {
        this.attachMethod = attachMethod;
    }

    public String getFromRevision() {
        return fromRevision;
    }

    public void setFromRevision(String fromRevision) {
        this.fromRevision = fromRevision;
    }


    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isWorked() {
        return worked;
    }

    public int getTotalLOC() {
        return totalLOC;
    }

    public String execute() throws Exception {
        suggestedReviewers = new ArrayList<SuggestedReviewer>();

        Map<String, Source> availableSources = new HashMap<String, Source>();

        // do this at most for 10 seconds then return a subset of suggestions
        long t0 = System.currentTimeMillis();
        for (FileRevisionExtraInfo frx : getReview().getFrxs()) {
            // The 10-second budget is checked before each file, so one slow file can overrun it.
            // All files after that point are skipped.
            if (System.currentTimeMillis() - t0 > 10 * 1000) {
                Logs.APP_LOG.debug("Suggestion taking longer than 10 seconds, ignoring the rest of the files.");
                break;
            }

            String sourceName = frx.getFileRevision().getSourceName();
            // Caches sources by name so each one is resolved only once per request.
            Source source = availableSources.get(sourceName);
            if (source == null) {
                source = sourceFactory.getSource(sourceName, CrucibleFilter.getRequest());
                availableSources.put(sourceName, source);
            }
            if (source instanceof RepositorySource) {

                // Prefers the revision the file was compared from and falls back to the file
                // revision itself.
                CrucibleRevision cruRev = frx.getFromRevision();
                if (cruRev == null) {
                    cruRev = frx.getFileRevision();
                }

                // The manager returns the list to use, so the result is assigned back.
                suggestedReviewers = SuggestedReviewerManager.addToSuggestedReviewers(suggestedReviewers, cruRev, getReview(), source);

                // keep track of how many lines that was.  we'll use that later when creating scores
                totalLOC += ((RepositorySource) source).getFeFileRevision(cruRev.getRevInfoKey()).getLineCount();
            } else {
                Logs.APP_LOG.debug("Suggest Reviewers blame is not available for the current source.");
            }
        }

        // get some suggestions from random users
        List<CrucibleUser> users = new ArrayList<CrucibleUser>(userManager.getUsers());
        // Users already suggested are removed so the random top-up cannot add them twice.
        for (SuggestedReviewer reviewer : suggestedReviewers) {
            users.remove(reviewer.getCrucibleUser());
        }

        Collections.shuffle(users);

        int random = getConfig().getSuggestRandom();
        // With no line data or no suggestions, every remaining user becomes a candidate instead of
        // the configured random count.
        if (!isShowLOCData() || suggestedReviewers.size() == 0) {
            // if we don't have any line data, or we don't have any revision data,
            //  then suggest all remaining allowed users

            random = users.size();
        }

        for (CrucibleUser user : users) {
            if (random > 0) {
                // Only allowed participants use up the count: with random 2 and users [A not
                // allowed, B, C, D], B and C are added.
                if (ReviewUtil.isAllowedParticipant(getReview(), user)) {
                    random--;
                    suggestedReviewers.add(new SuggestedReviewer(user));
                }
            } else {
                break;
            }
        }

        // Review counts are set on the full list, including the random additions, before sorting
        // with totalLOC and the two configured weights.
        SuggestedReviewerManager.setReviewCount(suggestedReviewers);

        // sort em... 
        Collections.sort(suggestedReviewers, new SuggestedReviewerManager.SuggestedReviewerComparator(
                totalLOC,
                getConfig().getSuggestLOCWeight(),
                getConfig().getSuggestOpenWeight()
        ));


        return SUCCESS;
    }
}
