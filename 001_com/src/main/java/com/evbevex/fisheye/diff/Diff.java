/*
 * Builds a line diff from two match arrays. The common start and end are matched directly, the
 * middle is matched by myers, and a walk over both arrays emits a hunk for each run of unmatched
 * lines. Lines are compared by their positions in the sequences and converted with originalIndex
 * and revisedIndex only when hunks are built.
 */
package com.evbevex.fisheye.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The line diff: a shortest edit script between the two sides (Myers' O(ND) algorithm, after
 * taking off the common start and end), returned as hunks in the sides' original numbering
 * (0 based).
 */
public class Diff {

    public static HunkList diff(RemappingDiffSequences seq) {
        int n = seq.getOriginalLength();
        int m = seq.getRevisedLength();
        // matchA[i] is the revised position matched to original line i, or -1; matchB is its
        // inverse, and the walk below relies on both agreeing.
        int[] matchA = new int[n];
        int[] matchB = new int[m];
        Arrays.fill(matchA, -1);
        Arrays.fill(matchB, -1);

        int pre = 0;
        while (pre < n && pre < m && seq.equal(pre, pre)) {
            matchA[pre] = pre;
            matchB[pre] = pre;
            pre++;
        }
        int suf = 0;
        // Bounded by n - pre and m - pre so the suffix never reuses a line the prefix matched: ab
        // against abab gives pre 2 and suf 0.
        while (suf < n - pre && suf < m - pre && seq.equal(n - 1 - suf, m - 1 - suf)) {
            matchA[n - 1 - suf] = m - 1 - suf;
            matchB[m - 1 - suf] = n - 1 - suf;
            suf++;
        }
        myers(seq, pre, n - suf, pre, m - suf, matchA, matchB);

        List<Hunk> hunks = new ArrayList<Hunk>();
        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            // A line matched straight across moves both sides on; anything else starts a hunk.
            if (i < n && j < m && matchA[i] == j) {
                i++;
                j++;
                continue;
            }
            int si = i;
            int sj = j;
            // Gathers the run of unmatched lines on each side; a hunk may hold only deletions or
            // only insertions, with a count of 0 on the other side.
            while (i < n && matchA[i] < 0) {
                i++;
            }
            while (j < m && matchB[j] < 0) {
                j++;
            }
            int from = seq.originalIndex(si);
            int to = seq.revisedIndex(sj);
            // Counts are taken from the mapped positions of the first and last unmatched line, so
            // they span the original numbering between them.
            int fromCount = i > si ? seq.originalIndex(i - 1) + 1 - from : 0;
            int toCount = j > sj ? seq.revisedIndex(j - 1) + 1 - to : 0;
            hunks.add(new Hunk(from, to, fromCount, toCount));
        }
        return new HunkList(hunks, seq.getOriginalSize(), seq.getRevisedSize());
    }

    private static void myers(RemappingDiffSequences seq, int a0, int a1, int b0, int b1, int[] matchA, int[] matchB) {
        int n = a1 - a0;
        int m = b1 - b0;
        if (n == 0 || m == 0) {
            return;
        }
        int max = n + m;
        int off = max + 1;
        // v[off + k] holds the furthest x reached on diagonal k; off = max + 1 leaves room to read
        // k - 1 and k + 1 at both extremes.
        int[] v = new int[2 * max + 3];
        List<int[]> trace = new ArrayList<int[]>();
        int dEnd = -1;
        for (int d = 0; d <= max && dEnd < 0; d++) {
            // Snapshots diagonals -d-1 to d+1 before round d, so the backtrack can read the v that
            // round d started from at index k + d + 1.
            trace.add(Arrays.copyOfRange(v, off - d - 1, off + d + 2));
            for (int k = -d; k <= d; k += 2) {
                // Takes the diagonal above (an insertion, x unchanged) at the lower edge or when
                // it reached further, otherwise steps right from the diagonal below (a deletion).
                int x = (k == -d || (k != d && v[off + k - 1] < v[off + k + 1])) ? v[off + k + 1] : v[off + k - 1] + 1;
                int y = x - k;
                // Follows the run of equal lines along the diagonal as far as it goes.
                while (x < n && y < m && seq.equal(a0 + x, b0 + y)) {
                    x++;
                    y++;
                }
                v[off + k] = x;
                if (x >= n && y >= m) {
                    dEnd = d;
                    break;
                }
            }
        }
        int x = n;
        int y = m;
        // Walks back from (n, m) one edit per round, recording each diagonal run as matches; round
        // 0 starts from (0, 0), so its run is the common start of the range.
        for (int d = dEnd; d >= 0; d--) {
            int[] vd = trace.get(d);
            int k = x - y;
            int prevX;
            int prevY;
            if (d == 0) {
                prevX = 0;
                prevY = 0;
            } else {
                // Repeats the choice the forward pass made in round d, using the snapshot that
                // round saw.
                int prevK = (k == -d || (k != d && vd[k - 1 + d + 1] < vd[k + 1 + d + 1])) ? k + 1 : k - 1;
                prevX = vd[prevK + d + 1];
                prevY = prevX - prevK;
            }
            while (x > prevX && y > prevY) {
                x--;
                y--;
                matchA[a0 + x] = b0 + y;
                matchB[b0 + y] = a0 + x;
            }
            x = prevX;
            y = prevY;
        }
    }
}
