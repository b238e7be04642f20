/*
 * Parses a metrics definition text into field definitions, kept per scope in insertion order, and
 * looks them up by name. Any runtime failure during parsing marks the config invalid instead of
 * throwing, and fields parsed before the failure stay in the maps.
 */
package com.evbevex.crucible.configuration.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The field definitions of one metrics version, split by scope.
 */
public class MetricsConfig {
    public static final String REVIEW_SCOPE = "review";
    public static final String COMMENT_SCOPE = "comment";

    private final Integer version;
    private final Map<String, FieldDefinition> reviewFields = new LinkedHashMap<String, FieldDefinition>();
    private final Map<String, FieldDefinition> commentFields = new LinkedHashMap<String, FieldDefinition>();
    private boolean valid = true;

    /**
     * Parses a definition; a malformed one gives a config that is not valid.
     */
    public MetricsConfig(Integer version, String definition) {
        this.version = version;
        try {
            // For example "comment|rank|Rank|1=Major;2=Minor" gives a comment field named rank,
            // labelled Rank, with values 1 as Major and 2 as Minor. Blank lines are skipped.
            for (String line : definition.split("\n")) {
                if (line.trim().length() == 0) continue;
                // The -1 limit keeps trailing empty parts, so "review|x|X|" has an empty fourth
                // part and no values. A line with fewer than three parts throws and makes the
                // config invalid.
                String[] parts = line.trim().split("\\|", -1);
                FieldDefinition fd = new FieldDefinition(version, parts[0], parts[1], parts[2]);
                if (parts.length > 3 && parts[3].length() > 0) {
                    for (String v : parts[3].split(";")) {
                        String[] kv = v.split("=", 2);
                        // A value without "=", or with a number that does not parse, throws and
                        // makes the config invalid. A repeated number keeps the last name.
                        fd.addValue(Integer.valueOf(kv[0].trim()), kv[1].trim());
                    }
                }
                // An unknown scope throws here. A repeated name within one scope replaces the
                // earlier definition.
                getScopeFields(parts[0]).put(fd.getName(), fd);
            }
        } catch (RuntimeException e) {
            valid = false;
        }
    }

    private Map<String, FieldDefinition> getScopeFields(String scope) {
        if (REVIEW_SCOPE.equals(scope)) return reviewFields;
        if (COMMENT_SCOPE.equals(scope)) return commentFields;
        throw new IllegalArgumentException("Unknown metrics scope " + scope);
    }

    public Integer getVersion() {
        return version;
    }

    public boolean isValid() {
        return valid;
    }

    public Map<String, FieldDefinition> getReviewFields() {
        return reviewFields;
    }

    public Map<String, FieldDefinition> getCommentFields() {
        return commentFields;
    }

    /**
     * Looks in the given scope first, then in the other one.
     */
    public FieldDefinition getField(String scope, String name) {
        // Any scope other than "review", null included, is searched in the comment fields first.
        FieldDefinition fd = REVIEW_SCOPE.equals(scope) ? reviewFields.get(name) : commentFields.get(name);
        if (fd == null) {
            fd = REVIEW_SCOPE.equals(scope) ? commentFields.get(name) : reviewFields.get(name);
        }
        return fd;
    }
}
