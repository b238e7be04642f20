/*
 * Splits a command's decoded output into lines and numbers them from 1. The stream itself is not
 * closed here. The exit status passes through unchanged, and plain (untagged) output is requested.
 */
package com.evbevex.fisheye.perforce.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Hands the output of a p4 command to processLine one line at a time, numbered from 1.
 */
public abstract class P4OutputLineProcessor implements P4OutputProcessor {

    public abstract void processLine(String line, int lineNo) throws P4ClientException;

    public void processOutput(P4Process process, InputStream is, String encoding) throws IOException, P4ClientException {
        // readLine ends a line at "\n", "\r" or "\r\n" and drops the terminator.
        BufferedReader in = new BufferedReader(new InputStreamReader(is, encoding));
        int lineNo = 0;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            processLine(line, ++lineNo);
        }
    }

    public String complete(String exitStatus) throws P4ClientException {
        return exitStatus;
    }

    public String getFormatOption() {
        return null;
    }
}
