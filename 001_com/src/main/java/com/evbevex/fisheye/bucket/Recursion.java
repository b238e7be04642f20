package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.rep.DbException;

/**
 * A visit of one node, deferred until the collector runs it.
 */
abstract class Recursion {
    protected final Dir node;
    protected final ParameterSet parameters;
    protected final int depth;

    Recursion(Dir node, ParameterSet parameters, int depth) {
        this.node = node;
        this.parameters = parameters;
        this.depth = depth;
    }

    public abstract void execute(SumCollector sum) throws DbException;
}
