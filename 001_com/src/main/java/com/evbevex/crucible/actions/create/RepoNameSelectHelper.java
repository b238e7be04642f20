package com.evbevex.crucible.actions.create;

/**
 * The repository select list offers "no repository" as a sentinel value, since a form cannot
 * send null.
 */
public class RepoNameSelectHelper {
    public static final String NO_REPOSITORY = "__none__";

    public static String convertSentinelToNull(String repoName) {
        return NO_REPOSITORY.equals(repoName) ? null : repoName;
    }

    public static String convertNullToSentinel(String repoName) {
        return repoName == null ? NO_REPOSITORY : repoName;
    }
}
