package com.evbevex.crucible.actions;

/**
 * An action answering an AJAX request: its page reports whether the work was done and, if not,
 * why.
 */
public interface AjaxResponse {
    boolean isWorked();

    String getErrorMsg();
}
