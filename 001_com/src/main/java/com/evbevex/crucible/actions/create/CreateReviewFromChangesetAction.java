/*
 * Creates a review and fills it with the changesets named in csid. execute picks a project: the
 * one given, the user's only creatable one, or the only one whose default repository matches the
 * "repo" parameter. It then checks the create permission, creates the review and adds each
 * changeset through a per-repository ReviewCreationHelper cached in createHelpers. Title,
 * description, default source and author come from the request or else from the added changesets,
 * newest first. The transaction is committed before "done", "loginRequired" and the first
 * "selectProject" exit, and rolled back in the finally block on any other exit.
 */
package com.evbevex.crucible.actions.create;

import com.evbevex.crucible.actions.BaseAction;
import com.evbevex.crucible.explorers.CrucibleChangeSet;
import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

/**
 * Creates a new review, optionally with an initial set of changesets.
 */
public class CreateReviewFromChangesetAction extends BaseAction {
    /**
     * Longest title, in characters, taken from the first line of a changeset comment.
     */
    public static final int MAX_TITLE_LENGTH = 60;

    private Review review;
    private String requestedRepo; // repo given in the "repo" parameter.
    private String title;
    private String description;
    private String[] csid; // ids of the changesets to add, optionally prefixed with //repo/

    /**
     * Keyed by the repository name parsed from csid or taken from requestedRepo, so all changesets
     * of one repository share one helper.
     */
    private Map<String,ReviewCreationHelper> createHelpers = new HashMap<String,ReviewCreationHelper>();

    private Project project;

    /**
     * "//svn/1234" gives repository "svn" in group 2 and changeset "1234" in group 3; a bare
     * "1234" leaves group 2 null; an empty id does not match and is skipped.
     */
    private static final Pattern CSID_PATTERN = Pattern.compile("^(//([^/]+)/)?(.+)$");

    private String attachMethod;
    private String fromRevision;

    @Resource
    private ContentManager contentManager;

    public String getFromRevision() {
        return fromRevision;
    }

    public void setFromRevision(String fromRevision) {
        this.fromRevision = fromRevision;
    }

    public String getAttachMethod() {
        return attachMethod;
    }

    public void setAttachMethod(String attachMethod) {
        this.attachMethod = attachMethod;
    }

    public void setProjectId(int projectId) {
        project = projectManager.getProjectById(projectId);
    }

    public String getActionName() {
        return "create";
    }
    public Project getProject() {
        return project;
    }

    public void setProjectKey(String projectKey) {
        project = projectManager.getProjectByKey(projectKey);
    }

    public String getProjectKey() {
        return project == null ? null : project.getKey();
    }

    public String getPermaId() {
        return review == null ? "" : review.getPermaId();
    }

    public CreateReviewFromChangesetAction() {
    }

    public void setRepo(String repo) {
        requestedRepo = repo;
    }

    public void setCsid(String[] csid) {
        this.csid = csid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String execute() throws Exception {
        try {
            beginTx();
            if (getCurrentUser() == null) {
                commitTx();
                return "loginRequired";
            }
            if (project == null) {
                List<Project> principlesProjects = getProjectsCanCreateIn();
                if (principlesProjects.size() == 1) {
                    // fast-track to the single project.
                    project = principlesProjects.get(0);
                } else {
                    //choose the first project that matches the require repository
                    List<Project> candidateProjects = filterProjectsByRepo(principlesProjects);
                    if (candidateProjects.size() > 0) {
                        project = candidateProjects.get(0);
                    }

                    // No matching project, or several, ends at the selection page; with several,
                    // project is left set to the first candidate.
                    if (candidateProjects.size() != 1) {
                        commitTx();
                        return "selectProject";
                    }
                }
            }
            // project is never null here, because every path that leaves it null has already
            // returned; this exit does not commit, so the finally block rolls back.
            if (!ReviewUtil.principalCanDoProjectAction(getPrincipal(), "action:createReview", project)) {
                addActionError("You do not have permission to create reviews in project " + project.getName());
                return "selectProject";
            }


            // The review must exist before the loop, because each ReviewCreationHelper is built
            // around it.
            review = ReviewManager.createReviewWithDefaults(projectManager, project, "");
            if (review.getModerator() == null) {
                review.setModerator(getCurrentUser());
            }
            review.setCreator(getCurrentUser());

            List<CrucibleChangeSet> addedChangesets = new ArrayList<CrucibleChangeSet>();
            String newestRepo = null;
            // Starts at 0 and the test below is strict, so a changeset dated at or before the
            // epoch never sets newestRepo.
            long dateOfNewestRepo = 0;
            for (String id : csid == null ? new String[0] : csid) {
                Matcher m = CSID_PATTERN.matcher(id);
                if (m.matches()) {
                    String currentRepo, cs;
                    if ( m.group(2) != null ) {
                        // repo/cs given
                        currentRepo = m.group(2);
                        cs = m.group(3);
                    } else {
                        //repository given in repository parameter
                        currentRepo = requestedRepo;
                        cs = m.group(3);
                    }

                    CrucibleChangeSet changeset;
                    try {
                        // An unknown repository, or one that cannot hold changesets, stops the
                        // whole creation with its error shown on the selection page, and the
                        // transaction is not committed.
                        changeset = addToReview(currentRepo, cs);
                    } catch (SourceException e) {
                        // An error occered resolving  the source: add it to error errors and go back to the select
                        // project page
                        addActionError(e.getMessage());
                        return "selectProject";
                    }
                    // A null result skips the changeset without an error.
                    if (changeset != null) {
                        addedChangesets.add(changeset);

                        if ( dateOfNewestRepo < changeset.getDate().getTime() ) {
                            newestRepo = currentRepo;
                            dateOfNewestRepo = changeset.getDate().getTime();
                        }
                    }
                }
            }
            // Sorted newest first, so element 0 drives the title and the author, and the
            // description lists changesets in that order.
            Collections.sort(addedChangesets, new NewestFirstComparator());
            CrucibleChangeSet newestChangeset = null;
            if (!addedChangesets.isEmpty()) {
                newestChangeset = addedChangesets.get(0);
            }

            // An explicit repo parameter wins; otherwise the repository of the newest changeset
            // becomes the default source, or null when none was added.
            if (!StringUtil.nullOrEmpty(requestedRepo)) {
                review.setDefaultSource(requestedRepo);
            } else {
                review.setDefaultSource(newestRepo);
            }

            if (!StringUtil.nullOrEmpty(title)) {
                review.setName(title);
            } else if (newestChangeset != null && newestChangeset.getComment() != null) {
                // Without a title, the first line of the newest changeset's comment is used, cut
                // to MAX_TITLE_LENGTH characters.
                review.setName(StringUtil.firstLineOf(newestChangeset.getComment(), MAX_TITLE_LENGTH, false, true, true));
            }

            if (!StringUtil.nullOrEmpty(description)) {
                review.setDescription(description);
            } else {
                review.setDescription(summariseDescriptions(addedChangesets));
            }

            // The newest changeset's author becomes the review author if a user of that name
            // exists; otherwise the current user does.
            CrucibleUser changesetAuthor = null;
            if (newestChangeset != null) {
                changesetAuthor = CrucibleUserManager.getUserByName(newestChangeset.getAuthor());
            }
            review.setAuthor(changesetAuthor != null ? changesetAuthor : getCurrentUser());

            commitTx();
            Logs.APP_LOG.debug("Created review " + review.getPermaId());
            return "done";
        } finally {
            rollbackTxIfNotCommited();
        }
    }

    /**
     * With no repo parameter every project passes; otherwise only projects whose default
     * repository name equals it exactly.
     */
    private List<Project> filterProjectsByRepo(List<Project> projects) {
        if (StringUtil.nullOrEmpty(requestedRepo) ) {
            return projects;
        } else {
            List<Project> filtered = new ArrayList<Project>();
            for (Iterator<Project> it = projects.iterator(); it.hasNext();) {
                Project p = it.next();
                if (requestedRepo.equals(p.getDefaultRepositoryName())) {
                    filtered.add(p);
                }
            }
            return filtered;
        }
    }

    /**
     * Ids 12 ("Fix bug") and 10 ("Add x\nTidy") give "Generated from changeset comments:\n12: Fix
     * bug\n10: \nAdd x\nTidy". A single changeset gets no header line, and a multi-line comment
     * starts on its own line after the id.
     */
    private String summariseDescriptions(List<CrucibleChangeSet> orderedChangesets) {
        if (orderedChangesets.isEmpty()) {
            return "";
        }
        StringBuffer summary;

        if (orderedChangesets.size() > 1) {
            summary = new StringBuffer("Generated from changeset comments:\n");
        } else {
            summary = new StringBuffer();
        }
        String sep = "";
        for (CrucibleChangeSet cs : orderedChangesets) {
            summary.append(sep);
            String trimmedComment = cs.getComment() == null ? "" : cs.getComment().trim();
            summary.append(cs.getId()).append(": ");
            if (trimmedComment.contains("\n")) {
                summary.append("\n");
            }
            summary.append(trimmedComment);
            sep = "\n";
        }
        return summary.toString();
    }

    private CrucibleChangeSet addToReview(String repo, String cs) throws Exception {
        ReviewCreationHelper ch = getCreateHelper(repo);
        if (ch != null) {
            return ch.addChangeSet(getCurrentUser(), cs, attachMethod, fromRevision);
        }

        Logs.APP_LOG.warn("Could not create ReviewCreationHelper for repo '" + repo + "', not adding changeset '" + cs + "' to review.");
        return null;
    }

    /**
     * Throws when the repository is unknown or does not support changesets; an unavailable
     * repository only adds a message and still gets a helper, which is cached for later ids.
     */
    private ReviewCreationHelper getCreateHelper(String repo) throws SourceException {
        ReviewCreationHelper helper = createHelpers.get(repo);
        if (helper == null) {
            Source s = CrucibleFilter.getSource(repo);
            if (s == null) {
                throw new SourceException("Repository '" + repo + "' does not exist.");
            }

            if (!s.isAvailable()) {
                addActionMessage("Repository " + repo + " is not available. Cannot add changeset to review.");
            }
            if (!s.isChangesetCapable()) {
                throw new SourceException("Source " + s.getName() + " does not support changesets.");
            } else {
                helper = new ReviewCreationHelper(s, review, contentManager);
                createHelpers.put(repo, helper);
            }
        }
        return helper;
    }

    /**
     * Reverses the natural date order so later dates sort first.
     */
    private static class NewestFirstComparator implements Comparator<CrucibleChangeSet> {

        public int compare(CrucibleChangeSet o1, CrucibleChangeSet o2) {
            return o2.getDate().compareTo(o1.getDate());
        }
    }
}
