package com.evbevex.fisheye.perforce.client;

/**
 * A job fixed by a change list.
 */
public class P4Fix {
    private final String jobName;

    public P4Fix(String jobName) {
        this.jobName = jobName;
    }

    public String getJobName() {
        return jobName;
    }

    public String toString() {
        return jobName;
    }
}
