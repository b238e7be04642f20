package com.evbevex.fisheye.perforce.client;

/**
 * Handles the output of a p4 command; the format option (e.g. "-ztag") goes before the command.
 */
public interface P4Processor {
    String getFormatOption();
}
