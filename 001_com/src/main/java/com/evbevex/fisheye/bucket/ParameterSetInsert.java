/*
 * Holds the values for one insert into the bucket data: path, branch, bucket number, per-author
 * line counts, revision count, commit author and a trunklike flag. Both constructors derive the
 * file extension from the path's last component and normalize the commit author. They then fold
 * every no-author spelling in the line-count map into one total and lowercase its keys. The author
 * map passed in is changed in place and kept as the field, not copied.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.SumMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ParameterSetInsert extends ParameterSet {
    public final int numRevisions;
    public final int bucket;
    public final SumMap<String> linecountByAuthor;
    public final String extension;
    public final String commitAuthor;
    public final boolean isTrunklike;

    /**
     * These are the author names treated as missing. Both checkAuthors and checkCommitAuthor match
     * against this list exactly, so case matters.
     */
    private static final List<String> NO_AUTHOR_SYNONYMS = Arrays.asList("", "no_author");

    private SumMap<String> toLowerCase(SumMap<String> linecountByAuthor) {
        // Iterates over a copy of the key set because entries are removed and added during the
        // loop. A key that is already lowercase is left alone, and a key such as "Alice" has its
        // value moved to "alice" through addValue.
        for (String name : new ArrayList<String>(linecountByAuthor.keySet())) {
            if (!name.toLowerCase(Locale.US).equals(name)) {
                Integer val = linecountByAuthor.remove(name);
                linecountByAuthor.addValue(name.toLowerCase(Locale.US), val);
            }
        }
        return linecountByAuthor;
    }


    public ParameterSetInsert(Path path, String branch, int bucket, SumMap<String> linecountByAuthor, String commitAuthor, int numRevisions, boolean isTrunklike) {
        super(path, branch);
        extension = getExtension(path);
        this.linecountByAuthor = toLowerCase(linecountByAuthor);
        this.numRevisions = numRevisions;
        this.bucket = bucket;
        this.isTrunklike = isTrunklike;
        this.commitAuthor = checkCommitAuthor(commitAuthor);
        checkAuthors();
    }

    public ParameterSetInsert(Path path, String branch, int bucket, int linecount,
                              int numRevisions, String commitAuthor, boolean isTrunklike) {
        super(path, branch);
        this.linecountByAuthor = SumMap.getInstance(commitAuthor, linecount);
        linecountByAuthor.put(commitAuthor, linecount);
        this.numRevisions = numRevisions;
        this.bucket = bucket;
        this.isTrunklike = isTrunklike;
        extension = getExtension(path);
        this.commitAuthor = checkCommitAuthor(commitAuthor);
        checkAuthors();
    }


    /**
     * Returns the text from the last dot of the last path component on, dot included. For example,
     * "Foo.java" gives ".java" and "a.tar.gz" gives ".gz", while "Makefile" or a path with no
     * components gives the no-extension marker.
     */
    private static String getExtension(Path path) {
        String extn = "__NO_EXTENSION__";
        if (path.numComponents() > 0) {
            String file = path.getComponent(path.numComponents() - 1);
            if (file.contains(".")) {
                extn = file.substring(file.lastIndexOf("."));
            }
        }
        return extn;
    }

    private void checkAuthors() {
        int total = 0;
        // Sums the counts of every no-author spelling and removes those keys. A zero total adds no
        // entry.
        for (String syn : NO_AUTHOR_SYNONYMS) {
            if (linecountByAuthor.containsKey(syn)) {
                total += linecountByAuthor.getInt(syn);
                linecountByAuthor.remove(syn);
            }
        }
        if (total > 0) {
            linecountByAuthor.put("__NO_AUTHOR__", total);
        }
        toLowerCase(linecountByAuthor);
    }

    public String checkCommitAuthor(String commitAuthor) {
        if (NO_AUTHOR_SYNONYMS.contains(commitAuthor)) {
            return "__NO_AUTHOR__";
        } else {
            return commitAuthor.toLowerCase(Locale.US);
        }
    }

    public String toString() {
        return "Parameters: path " + path + ", branch " + branch + ", extension " + extension +
               ", linecountByAuthor " + linecountByAuthor + ", numRevisions " + numRevisions +
               ", bucket " + bucket;
    }

}
