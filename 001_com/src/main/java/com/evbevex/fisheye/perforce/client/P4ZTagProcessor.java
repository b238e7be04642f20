package com.evbevex.fisheye.perforce.client;

import java.util.Map;

/**
 * Receives the tagged ("-ztag") output of a p4 command one record at a time.
 */
public abstract class P4ZTagProcessor implements P4Processor {
    public abstract void processGroup(Map<String, String> group) throws P4ClientException;

    public String getFormatOption() {
        return "-ztag";
    }
}
