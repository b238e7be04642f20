/*
 * Reads and writes one tree node's items through the shared connector, which holds all stored
 * state. A Dir keeps only its path and the connector, so the code builds new ones freely for
 * children. Insert writes one revision's per-author counts under a branch, plus a trunk-like copy.
 * getBuckets either hands each child on to the sum collector for a subdirectory breakdown, or
 * reads the node's rows for the query's branch. It filters those rows by extension and author,
 * labels them and passes one collection to the collector.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;

import java.util.Arrays;
import java.util.Map;

/**
 * One node of the tree the graph keeps: every node holds the totals of everything below it.
 */
class Dir {
    private final Path path;
    private final InfinityDBConnector con;

    Dir(Path path, InfinityDBConnector con) {
        this.path = path;
        this.con = con;
    }

    /**
     * Adds the values under the revision's branch, and under "__TRUNKLIKE__" as well when the
     * branch is trunk-like. The commit author gets the revisions.
     */
    void insert(ParameterSetInsert parameters) throws DbException {
        // The extension is recorded per node whatever the branch, and toStringFull lists these.
        con.addExtn(path, parameters.extension);
        insert(parameters, parameters.branch);
        // The inequality check keeps a revision already on the trunk-like branch from being
        // counted twice under it.
        if (parameters.isTrunklike && !"__TRUNKLIKE__".equals(parameters.branch)) {
            insert(parameters, "__TRUNKLIKE__");
        }
    }

    private void insert(ParameterSetInsert parameters, String branch) throws DbException {
        boolean revsAdded = false;
        for (Map.Entry<String, Integer> entry : parameters.linecountByAuthor.entrySet()) {
            boolean isCommitAuthor = entry.getKey().equals(parameters.commitAuthor);
            // The revisions go only to the commit author's row. If the commit author is not in the
            // map, one extra row gives them 0 lines and the revisions: map {a: 10, b: -3} with
            // commit author c and 1 revision writes (a, 10, 0), (b, -3, 0), (c, 0, 1).
            revsAdded |= isCommitAuthor;
            con.addData(path, branch, parameters.extension, entry.getKey(), parameters.bucket, entry.getValue(),
                    isCommitAuthor ? parameters.numRevisions : 0);
        }
        if (!revsAdded) {
            con.addData(path, branch, parameters.extension, parameters.commitAuthor, parameters.bucket, 0, parameters.numRevisions);
        }
    }

    /**
     * Records the name under this node and returns a node for the child path built on the same
     * connector.
     */
    Dir addChild(String name) throws DbException {
        con.addChild(path, name);
        return new Dir(new Path(path, name), con);
    }

    /**
     * A subdirectory breakdown queues each child, labelled by its name; otherwise the series are
     * labelled by author, by extension or all as one.
     */
    public void getBuckets(ParameterSetRetrieve parameters, int depth, SumCollector sum) throws DbException {
        if (parameters.breakdown == ParameterSetRetrieve.BreakdownOption.SUBDIR) {
            for (String child : con.getChildren(path)) {
                sum.addRecursion(new Dir(new Path(path, child), con), parameters, depth + 1, child);
            }
        } else {
            getBuckets(parameters, depth, sum, null);
        }
    }

    public void getBuckets(ParameterSetRetrieve parameters, int depth, SumCollector sum, String key) throws DbException {
        BucketDataCollection collection = new BucketDataCollection();
        for (InfinityDBConnector.Row row : con.getData(path, parameters.branch)) {
            // isAllExtensions and isAllAuthors turn the filters off; otherwise a row must have one
            // of the listed extensions and a target author.
            if (!parameters.isAllExtensions() && !Arrays.asList(parameters.extensions).contains(row.extension)) {
                continue;
            }
            if (!parameters.isAllAuthors() && !parameters.isTargetAuthor(row.author)) {
                continue;
            }
            // A non-null key puts every row of this node into the one series of that label.
            String label = key;
            if (label == null) {
                if (parameters.breakdown == ParameterSetRetrieve.BreakdownOption.AUTHOR) {
                    label = row.author;
                } else if (parameters.breakdown == ParameterSetRetrieve.BreakdownOption.EXTN) {
                    label = row.extension;
                } else {
                    label = parameters.getFormattedLabel();
                }
            }
            collection.add(label, row.bucket, row.linecount, row.revcount);
        }
        sum.add(collection);
    }

    public String toStringFull() throws DbException {
        StringBuilder sb = new StringBuilder();
        toStringFull(sb);
        return sb.toString();
    }

    /**
     * Depth-first, each node's line before its children's lines.
     */
    private void toStringFull(StringBuilder sb) throws DbException {
        sb.append(path).append(": ").append(con.getAvailableExtns(path)).append('\n');
        for (String child : con.getChildren(path)) {
            new Dir(new Path(path, child), con).toStringFull(sb);
        }
    }
}
