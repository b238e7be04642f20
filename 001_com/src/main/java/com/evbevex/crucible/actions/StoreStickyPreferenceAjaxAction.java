/*
 * Stores one name/value pair in a map kept in the HTTP session and creates the map on first use.
 * The AJAX page then reads isWorked and getErrorMsg to report the outcome.
 */
package com.evbevex.crucible.actions;

import com.evbevex.crucible.filters.CrucibleFilter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Remembers a choice made on a review page (such as how files are attached) for the rest of the
 * session.
 */
public class StoreStickyPreferenceAjaxAction extends BaseAction implements AjaxResponse {
    /**
     * Prefixed with the class name so the attribute does not clash with other session keys.
     */
    public static final String SESSION_KEY = StoreStickyPreferenceAjaxAction.class.getName() + ".sticky";

    private String name;
    private String value;
    private String errorMsg;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A missing name fails with an error message. A repeated name overwrites the earlier value,
     * and a null value is stored as it is.
     */
    public String execute() {
        if (name == null) {
            errorMsg = "No preference name given";
            return ERROR;
        }
        HttpSession session = CrucibleFilter.getRequest().getSession();
        Map<String, String> sticky = (Map<String, String>) session.getAttribute(SESSION_KEY);
        // The new map is put in the session before it is filled, so later puts go into that same
        // object.
        if (sticky == null) {
            sticky = new HashMap<String, String>();
            session.setAttribute(SESSION_KEY, sticky);
        }
        sticky.put(name, value);
        return SUCCESS;
    }

    public boolean isWorked() {
        return errorMsg == null;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
