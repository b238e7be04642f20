package com.evbevex.fisheye.perforce.client;

/**
 * Receives "p4 annotate" output: each line with the change list that last changed it.
 */
public interface AnnotateCallBack {
    void singleLine(long revision, String line);

    void continueLine(String line);
}
