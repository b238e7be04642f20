package com.evbevex.fisheye.perforce.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole output stream of a p4 command; complete gets the exit status (null on success)
 * and returns the status to report.
 */
public interface P4OutputProcessor extends P4Processor {
    void processOutput(P4Process process, InputStream is, String encoding) throws IOException, P4ClientException;

    String complete(String exitStatus) throws P4ClientException;
}
