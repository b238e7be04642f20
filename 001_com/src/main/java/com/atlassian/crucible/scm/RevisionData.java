/*
 * Mutable map from detail name to value for one revision. getDetails returns the live map, so
 * edits made through it change this object, and setDetail overwrites any existing name.
 */
package com.atlassian.crucible.scm;

import java.util.HashMap;
import java.util.Map;

public class RevisionData {
    private final Map<String, String> details = new HashMap<String, String>();

    public Map<String, String> getDetails() {
        return details;
    }

    public void setDetail(String name, String value) {
        details.put(name, value);
    }
}
