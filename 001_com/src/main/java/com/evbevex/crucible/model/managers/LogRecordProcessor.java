package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.StateChangeLog;

/**
 * Receives state change records in review and time order, then one afterFinalRecord call.
 */
public interface LogRecordProcessor {
    void handle(StateChangeLog log);

    void afterFinalRecord();
}
