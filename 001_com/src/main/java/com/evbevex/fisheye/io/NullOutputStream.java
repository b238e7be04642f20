/*
 * Accepts every write, of single bytes and array slices alike, and keeps nothing.
 */
package com.evbevex.fisheye.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

    public void write(int b) throws IOException {
    }

    public void write(byte[] b, int off, int len) throws IOException {
    }
}
