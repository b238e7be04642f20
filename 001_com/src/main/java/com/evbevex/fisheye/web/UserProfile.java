/*
 * Holds one user's display settings: page sizes that default to 30 changesets and 5 files per
 * changeset, an optional time zone, and a per-repository author name map. UserProfileManager reads
 * and writes these values.
 */
package com.evbevex.fisheye.web;

import java.util.Map;
import java.util.TreeMap;

/**
 * A user's own settings, kept by {@link UserProfileManager}.
 */
public class UserProfile {
    public static final int DEFAULT_CHANGESETS_PER_PAGE = 30;
    public static final int DEFAULT_MAX_FILES_PER_CHANGESET = 5;

    /**
     * The repository author name a user goes by in each repository.
     */
    public static class AuthorMappings {
        /**
         * A TreeMap, so the mappings iterate sorted by repository name.
         */
        private final Map<String, String> repToAuthor = new TreeMap<String, String>();

        public String getAuthorForRep(String repname) {
            return repToAuthor.get(repname);
        }

        public void setAuthorForRep(String repname, String author) {
            // A null or empty author clears the repository's mapping rather than storing a blank
            // one, so a cleared form field removes it.
            if (author == null || author.length() == 0) {
                repToAuthor.remove(repname);
            } else {
                repToAuthor.put(repname, author);
            }
        }

        public Map<String, String> getMap() {
            // Returns the map itself, so callers that change it change this profile's mappings.
            return repToAuthor;
        }
    }

    private final String username;
    private String timezone;
    private int changesetsPerPage = DEFAULT_CHANGESETS_PER_PAGE;
    private int maxFilesPerChangeset = DEFAULT_MAX_FILES_PER_CHANGESET;
    private final AuthorMappings authorMappings = new AuthorMappings();

    public UserProfile(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        // An empty string is kept as null, which getTimezone reports as no time zone set.
        this.timezone = timezone == null || timezone.length() == 0 ? null : timezone;
    }

    /**
     * @return the user's time zone id, or null to use the server's
     */
    public String getEffectiveTimezone() {
        return timezone;
    }

    public int getChangesetsPerPage() {
        return changesetsPerPage;
    }

    public void setChangesetsPerPage(int changesetsPerPage) {
        this.changesetsPerPage = changesetsPerPage;
    }

    public int getMaxFilesPerChangeset() {
        return maxFilesPerChangeset;
    }

    public void setMaxFilesPerChangeset(int maxFilesPerChangeset) {
        this.maxFilesPerChangeset = maxFilesPerChangeset;
    }

    public AuthorMappings getAuthorMappings() {
        return authorMappings;
    }
}
