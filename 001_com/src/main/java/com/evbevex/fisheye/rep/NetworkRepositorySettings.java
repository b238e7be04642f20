/*
 * Immutable settings built from an optional auth object, a poll period string and a cps value;
 * only the poll period is parsed, the other values are stored as given.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.config1.UserPassAuthType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.Interval;

public class NetworkRepositorySettings {

    private static final long DEFAULT_POLL_PERIOD = 60 * 1000L;

    private final String username;
    private final String password;
    private final long pollPeriod;
    private final float cps;

    /**
     * A null poll period gives one minute; "never" gives -1, so the engine does not poll.
     */
    public NetworkRepositorySettings(UserPassAuthType auth, String pollPeriod, float cps) {
        // A null auth leaves both username and password null.
        username = auth != null ? auth.getUsername() : null;
        password = auth != null ? auth.getPassword() : null;
        long period = DEFAULT_POLL_PERIOD;
        if (pollPeriod != null) {
            // Trimmed and compared ignoring case, so " NEVER " also gives -1.
            if (pollPeriod.trim().equalsIgnoreCase("never")) {
                period = -1;
            } else {
                try {
                    // Any other text goes through Interval; on NumberFormatException the
                    // one-minute default stays and a warning with the bad text is logged.
                    period = new Interval(pollPeriod).getValueInMillis();
                } catch (NumberFormatException e) {
                    Logs.APP_LOG.warn("Invalid poll period '" + pollPeriod + "', using " + DEFAULT_POLL_PERIOD + "ms");
                }
            }
        }
        this.pollPeriod = period;
        this.cps = cps;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public long getPollPeriod() {
        return pollPeriod;
    }

    public float getCps() {
        return cps;
    }
}
