/*
 * Holds an optional branch and author that narrow a view. It converts them among request
 * parameters, the URL command string, display text, a database query and a per-revision test.
 * Every setter normalizes blank values to null, so null is the one meaning of "not constrained"
 * that all conversions check.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.util.LinkedHashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The branch and author a view is limited to, as carried in the command part of a URL
 * ("~br=B1,author=fred") or in the wbbr/wbauthor request parameters.
 */
public class WaybackSpec {
    private String branch;
    private String author;

    public WaybackSpec() {
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        // Whitespace-only input such as "  " also counts as unset.
        this.branch = isEmpty(branch) ? null : branch;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = isEmpty(author) ? null : author;
    }

    protected static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static WaybackSpec fromRequest(HttpServletRequest req) {
        WaybackSpec wb = new WaybackSpec();
        fromRequest(req, wb);
        return wb;
    }

    /**
     * Overwrites both fields, so a missing request parameter clears an earlier value.
     */
    public static void fromRequest(HttpServletRequest req, WaybackSpec wb) {
        wb.setBranch(req.getParameter("wbbr"));
        wb.setAuthor(req.getParameter("wbauthor"));
    }

    public static WaybackSpec fromPathInfo(FishEyePathInfo pi) {
        return fromCommandString(pi.getCommandString());
    }

    /**
     * @return null when the command string holds neither a branch nor an author
     */
    public static WaybackSpec fromCommandString(CommandString cs) {
        if (cs == null) return null;
        WaybackSpec wb = new WaybackSpec();
        wb.setBranch(cs.getCommandParam("br"));
        wb.setAuthor(cs.getCommandParam("author"));
        // A command string with neither br nor author gives null rather than an empty spec, so
        // callers can test for a constraint with a null check.
        if (wb.branch == null && wb.author == null) return null;
        return wb;
    }

    protected MultiMap<String, String> getCommandParams() {
        // A LinkedHashMap keeps br ahead of author in the generated command string.
        MultiMap<String, String> params = new MultiMap<String, String>(new LinkedHashMap());
        if (branch != null) params.add("br", branch);
        if (author != null) params.add("author", author);
        return params;
    }

    public CommandString toCommandString() {
        return new CommandString(null, getCommandParams());
    }

    /**
     * @return "br=B1,author=fred" with URL-encoded values, or "" when unconstrained
     */
    public String getUrlCommandParams() {
        StringBuffer buf = new StringBuffer();
        // Branch "B1" and author "fred" give "br=B1,author=fred"; an author alone gives
        // "author=fred", with no leading comma.
        if (branch != null) buf.append("br=").append(ExpressionUtil.urlEncode(branch));
        if (author != null) {
            if (buf.length() > 0) buf.append(',');
            buf.append("author=").append(ExpressionUtil.urlEncode(author));
        }
        return buf.toString();
    }

    /**
     * @return "/~" and the command params, ready to follow a servlet prefix, or "" when there are none
     */
    public String getUrlCommand() {
        String p = getUrlCommandParams();
        // An unconstrained spec adds nothing, so callers can append this to any link without
        // checking first.
        return p.length() == 0 ? "" : "/" + FishEyePathInfo.COMMAND_PREFIX + p;
    }

    public String getDisplayString() {
        StringBuffer buf = new StringBuffer();
        // Uses the "branch=" label and escaped values, for showing to users rather than for URLs.
        if (branch != null) buf.append("branch=").append(ExpressionUtil.escapeString(branch));
        if (author != null) {
            if (buf.length() > 0) buf.append(',');
            buf.append("author=").append(ExpressionUtil.escapeString(author));
        }
        return buf.toString();
    }

    /**
     * @return the revisions on the branch and by the author, or null when there is no constraint
     */
    public Query3 getConstraintQuery3(boolean caseSensitive) {
        if (branch == null && author == null) return null;
        // All clauses must hold, so a branch and an author together match only revisions on that
        // branch by that author.
        AndQuery3 and = new AndQuery3();
        if (branch != null) {
            and.addClause(new TermQuery3(CommonSchema.E_MOD_ON_BRANCH_TO_REVID, branch, null));
        }
        if (author != null) {
            // The author term is lowercased with Locale.US, so "Fred" looks up "fred".
            and.addClause(new TermQuery3(CommonSchema.E_AUTHOR_TO_REVID, author.toLowerCase(Locale.US), null));
        }
        return and;
    }

    public boolean matches(FileRevision rev, boolean caseSensitive) {
        // The branch is compared exactly, and a revision with a null branch fails any branch
        // constraint.
        if (branch != null && !branch.equals(rev.getBranch())) return false;
        if (author != null) {
            String a = rev.getAuthor();
            if (a == null) return false;
            // With caseSensitive false, author "Fred" matches a revision by "fred". A revision
            // with no author never matches an author constraint.
            return caseSensitive ? author.equals(a) : author.equalsIgnoreCase(a);
        }
        return true;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the exact same class compares equal, so a subclass instance never equals a plain
        // WaybackSpec.
        if (o == null || getClass() != o.getClass()) return false;
        WaybackSpec that = (WaybackSpec) o;
        return (branch == null ? that.branch == null : branch.equals(that.branch))
                && (author == null ? that.author == null : author.equals(that.author));
    }

    public int hashCode() {
        int result = branch != null ? branch.hashCode() : 0;
        // Branch "a" with no author hashes to 29 * "a".hashCode(), while no branch with author "a"
        // hashes to "a".hashCode(), so swapping the fields changes the hash.
        return 29 * result + (author != null ? author.hashCode() : 0);
    }

    public String toString() {
        return getDisplayString();
    }
}
