package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.rep.DbException;

/**
 * Walks from a node down the inserted path, adding the values to every node on the way.
 */
class InsertIterator {

    public void insert(Dir node, ParameterSetInsert parameters, int depth) throws DbException {
        while (true) {
            node.insert(parameters);
            if (depth + 1 >= parameters.path.numComponents()) {
                return;
            }
            depth++;
            node = node.addChild(parameters.path.getComponent(depth));
        }
    }
}
