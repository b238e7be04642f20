package com.evbevex.fisheye.cvsrep;

/**
 * Told of each add and delete chunk of a delta, with the shift in line numbers that the chunks
 * before it caused.
 */
public interface LineInfoListener {

    void addLines(int offset, Chunk chunk);

    void removeLines(int offset, Chunk chunk);
}
