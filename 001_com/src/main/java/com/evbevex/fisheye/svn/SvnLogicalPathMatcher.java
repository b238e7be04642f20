package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.SvnSymbolicRuleType;
import com.evbevex.fisheye.config1.SvnSymbolicType;
import com.evbevex.fisheye.rep.LogicalPathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Maps the physical paths of an svn repository to trunk, branches and tags by the symbolic rules
 * of its config. A rule's regex matches the start of a path up to a "/"; its name and logical
 * templates may refer to the regex groups as \1 or ${1}. The rest of the path is the logical tail.
 */
public class SvnLogicalPathMatcher implements LogicalPathMatcher {

    private static final String TRUNK = "trunk";
    private static final String BRANCH = "branch";
    private static final String TAG = "tag";

    private static class Rule {
        final String kind;
        final Pattern pattern;
        final String name;
        final String logical;

        Rule(String kind, SvnSymbolicRuleType rule) throws ConfigException {
            this.kind = kind;
            try {
                pattern = Pattern.compile(rule.getRegex());
            } catch (PatternSyntaxException e) {
                throw new ConfigException("Invalid " + kind + " regex '" + rule.getRegex() + "': " + e.getDescription());
            }
            name = rule.getName();
            logical = rule.getLogical();
        }

        String describe() {
            return kind + "|" + pattern.pattern() + "|" + name + "|" + logical;
        }
    }

    private static class Match {
        Rule rule;
        String root;
        String tail;

        String expand(String template) {
            if (template == null) {
                return null;
            }
            return rule.pattern.matcher(root).replaceFirst(template.replaceAll("\\\\(\\d)", "\\$$1").replaceAll("\\$\\{(\\d)\\}", "\\$$1"));
        }

        String name() {
            String name = expand(rule.name);
            return name != null ? name : new Path(root).getName();
        }
    }

    private final List<Rule> rules = new ArrayList<Rule>();

    public SvnLogicalPathMatcher(SvnSymbolicType symbolic) throws ConfigException {
        if (symbolic == null) {
            return;
        }
        for (SvnSymbolicRuleType r : symbolic.getTrunkArray()) {
            rules.add(new Rule(TRUNK, r));
        }
        for (SvnSymbolicRuleType r : symbolic.getBranchArray()) {
            rules.add(new Rule(BRANCH, r));
        }
        for (SvnSymbolicRuleType r : symbolic.getTagArray()) {
            rules.add(new Rule(TAG, r));
        }
    }

    private Match match(Path path) {
        String p = path.getPath();
        for (Rule rule : rules) {
            Matcher m = rule.pattern.matcher(p);
            if (m.lookingAt() && (m.end() == p.length() || p.charAt(m.end()) == '/')) {
                Match match = new Match();
                match.rule = rule;
                match.root = p.substring(0, m.end());
                match.tail = m.end() == p.length() ? "" : p.substring(m.end() + 1);
                return match;
            }
        }
        return null;
    }

    /**
     * "trunk:", "branch:" or "tag:" and the name, or "" when no rule matches.
     */
    public String getContainerId(Path path) {
        Match m = match(path);
        return m == null ? "" : m.rule.kind + ":" + m.name();
    }

    /**
     * The path below the trunk, branch or tag; null when no rule matches.
     */
    public Path getLogicalTail(Path path) {
        Match m = match(path);
        return m == null ? null : new Path(m.tail);
    }

    public Path getLogicalPath(Path path) {
        Match m = match(path);
        if (m == null) {
            return path;
        }
        String base = m.expand(m.rule.logical);
        if (base == null || base.length() == 0) {
            return new Path(m.tail);
        }
        return new Path(m.tail.length() == 0 ? base : base + "/" + m.tail);
    }

    private String nameOf(Path path, String kind) {
        Match m = match(path);
        return m == null || !m.rule.kind.equals(kind) ? null : m.name();
    }

    public String getTrunk(Path path) {
        return nameOf(path, TRUNK);
    }

    public String getBranch(Path path) {
        return nameOf(path, BRANCH);
    }

    public String getTag(Path path) {
        return nameOf(path, TAG);
    }

    public boolean isTag(Path path) {
        return getTag(path) != null;
    }

    /**
     * The directory a tag is made in, or null when the path is not in a tag.
     */
    public Path getTagRoot(Path path) {
        Match m = match(path);
        return m == null || !m.rule.kind.equals(TAG) ? null : new Path(m.root);
    }

    private List<String> describe() {
        List<String> result = new ArrayList<String>();
        for (Rule rule : rules) {
            result.add(rule.describe());
        }
        return result;
    }

    public boolean equals(Object o) {
        return o instanceof SvnLogicalPathMatcher && describe().equals(((SvnLogicalPathMatcher) o).describe());
    }

    public int hashCode() {
        return describe().hashCode();
    }
}
