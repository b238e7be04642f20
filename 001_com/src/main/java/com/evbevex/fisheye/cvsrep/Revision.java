package com.evbevex.fisheye.cvsrep;

/**
 * An RCS revision number such as 1.4 or 1.2.2.1. Revisions order number by number, a revision
 * before the ones that extend it: 1.2 &lt; 1.2.2.1 &lt; 1.3.
 */
public class Revision implements Comparable<Revision> {
    private final int[] nums;
    private final String str;

    public Revision(String rev) {
        String[] parts = rev.trim().split("\\.");
        nums = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            nums[i] = Integer.parseInt(parts[i]);
        }
        str = rev.trim();
    }

    private Revision(int[] nums, int count) {
        this.nums = new int[count];
        System.arraycopy(nums, 0, this.nums, 0, count);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append('.');
            sb.append(nums[i]);
        }
        str = sb.toString();
    }

    public int getNumCount() {
        return nums.length;
    }



    /**
     * The revision a branch revision grew from: 1.2 for 1.2.2.5. A trunk revision is its own.
     */
    public Revision getBranchPointRevision() {
        return nums.length <= 2 ? this : new Revision(nums, nums.length - 2);
    }



    /**
     * How many leading numbers the two revisions share.
     */
    public int commonPrefixCount(Revision other) {
        int n = 0;
        while (n < nums.length && n < other.nums.length && nums[n] == other.nums[n]) n++;
        return n;
    }

    public int compareTo(Revision o) {
        int n = Math.min(nums.length, o.nums.length);
        for (int i = 0; i < n; i++) {
            if (nums[i] != o.nums[i]) return nums[i] < o.nums[i] ? -1 : 1;
        }
        return nums.length - o.nums.length;
    }

    public boolean equals(Object o) {
        return o instanceof Revision && compareTo((Revision) o) == 0;
    }

    public int hashCode() {
        int h = 0;
        for (int n : nums) h = h * 31 + n;
        return h;
    }

    public String toString() {
        return str;
    }
}
