/*
 * Gathers bucket data for a retrieve by starting at one node and then draining a stack of queued
 * recursions. Node visits receive this collector and may call add to merge data into the running
 * total or addRecursion to queue more nodes. getBuckets resets the total, visits the start node,
 * then pops and executes recursions until none remain, including ones pushed while draining.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.rep.DbException;

import java.util.Stack;

// the magic to gather up all the values during the visit ....
class SumCollector {
    private final Stack<SumRecursion> stack = new Stack<SumRecursion>();
    private BucketDataCollection total = new BucketDataCollection();

    public void add(BucketDataCollection collection) throws DbException {
        total.add(collection);
    }

    private void addRecursion(SumRecursion rec) {
        stack.push(rec);
    }

    public void addRecursion(Dir element, ParameterSet parameters, int depth) {
        addRecursion(new SumRecursion(element, parameters, depth));
    }

    public void addRecursion(Dir element, ParameterSet parameters, int depth, String key) {
        addRecursion(new SumRecursion(element, parameters, depth, key));
    }

    /**
     * Gathers the buckets from the given node and the recursions it queues.
     */
    public BucketDataCollection getBuckets(Dir element, ParameterSetRetrieve parameters) throws DbException {
        total = new BucketDataCollection();
        // The starting depth is the index of the path's last component.
        element.getBuckets(parameters, parameters.path.numComponents() - 1, this);
        while (!stack.empty()) {
            // Because this is a stack, the most recently queued node is visited first.
            SumRecursion rec = stack.pop();
            rec.execute(this);
        }
        return total;
    }

    private static class SumRecursion extends Recursion {
        /**
         * When the key is set, the keyed getBuckets overload is used for this node.
         */
        String key = null;

        SumRecursion(Dir node, ParameterSet parameters, int depth) {
            super(node, parameters, depth);
        }

        SumRecursion(Dir node, ParameterSet parameters, int depth, String key) {
            super(node, parameters, depth);
            this.key = key;
        }

        public void execute(SumCollector sum) throws DbException {
            if (key != null) {
                node.getBuckets((ParameterSetRetrieve) parameters, depth, sum, key);
            } else {
                node.getBuckets((ParameterSetRetrieve) parameters, depth, sum);
            }
        }
    }

}
