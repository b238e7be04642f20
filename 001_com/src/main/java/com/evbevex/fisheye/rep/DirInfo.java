package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.MinMaxLongRange;

public interface DirInfo {

    Path getPath();

    /**
     * The dates of the first and last commit anywhere under the directory.
     */
    MinMaxLongRange getSubTreeDateRange();
}
