/*
 * Stand-in for the empty item space of the embedded ordered item store under
 * com.evbevex.obfuscate.idbkexg52. Not the original library.
 */
package com.evbevex.obfuscate.idbkexg52;

import java.io.IOException;

public class _EmptyItemSpace extends _ItemSpace {

    public int move(_Cu cu, int pl, boolean isFirst, boolean isForwards, boolean isLazy) {
        return -1;
    }

    public boolean exists(_Cu cu) {
        return false;
    }

    public void insert(_Cu cu) throws IOException {
        throw new IOException("ItemSpace not writable");
    }

    public void delete(_Cu cu) throws IOException {
        throw new IOException("ItemSpace not writable");
    }
}
