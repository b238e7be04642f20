/*
 * Builds each operation as p4 command arguments, runs them through P4Exec, and turns the output
 * into change lists, file specs, labels, branch specs and jobs. Tagged commands go through ztag,
 * which gathers each record as a field map, and check turns any non-null status from P4Exec into a
 * P4ClientException. Diff and annotate output is parsed line by line, and print output is streamed
 * to the caller. The constructor logs in, so an instance exists only after a successful login.
 * Change lists are read in two steps: getChangeLists reads their headers, then addChangeFileInfo
 * adds files, fixes and diffs through describe calls and per-file fstat and filelog.
 */
package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.perforce.P4BranchMapping;
import com.evbevex.fisheye.perforce.P4BranchSpec;
import com.evbevex.fisheye.perforce.P4RepositoryInfo;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.Throttle;

import it.unimi.dsi.fastutil.longs.Long2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Perforce operations the scanner and cache need, each one or more p4 commands run through
 * {@link P4Exec}, mostly in tagged (-ztag) form. Times from the server (seconds) are returned in
 * ms.
 */
public class P4Client {
    /**
     * Matches the "==== //path#rev (type) ====" line that starts each file's diff in describe
     * output; group 1 is the file spec.
     */
    private static final Pattern DIFF_FILE = Pattern.compile("^==== (.*#\\d+) \\(.*\\) ====$");
    /**
     * Matches a unified hunk header; the counts are optional and default to 1, so "@@ -5 +7,2 @@"
     * means one old line at 5 and two new lines at 7.
     */
    private static final Pattern DIFF_HUNK = Pattern.compile("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@$");
    /**
     * Limits reported to callers through getMaxPrint and getMaxPrintBytes: 100 files and 5 MiB.
     */
    private static final int MAX_PRINT = 100;
    private static final long MAX_PRINT_BYTES = 5 * 1024 * 1024;

    private final P4RepositoryInfo repoInfo;
    private final P4Exec exec;
    private RepositoryStatus repoStatus;

    public P4Client(P4RepositoryInfo repoInfo, Throttle throttle) throws P4ClientException {
        this.repoInfo = repoInfo;
        this.exec = new P4Exec(repoInfo, throttle);
        // A non-null status from login means failure, and its text becomes the exception message.
        String status = exec.login();
        if (status != null) {
            throw new P4ClientException(status);
        }
    }

    public void setRepoStatus(RepositoryStatus repoStatus) {
        this.repoStatus = repoStatus;
    }

    public int getMaxPrint() {
        return MAX_PRINT;
    }

    public long getMaxPrintBytes() {
        return MAX_PRINT_BYTES;
    }

    public void cancel() {
        exec.cancel();
    }

    private String allFiles() {
        // The Perforce "..." wildcard, which matches every file below the base path.
        return repoInfo.getBasePath() + "/...";
    }

    /**
     * Every P4Exec call here reports failure as a non-null status string; this turns it into an
     * exception naming the command.
     */
    private static void check(String status, List<String> command) throws P4ClientException {
        if (status != null) {
            throw new P4ClientException("p4 " + command + " failed: " + status);
        }
    }

    /**
     * Runs a tagged command and returns its records.
     */
    private List<Map<String, String>> ztag(List<String> command, String keyTag) throws P4ClientException {
        // Records are kept in the order the processor receives them.
        final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        check(exec.executeZTagCommand(command, keyTag, new P4ZTagProcessor() {
            public void processGroup(Map<String, String> group) {
                records.add(group);
            }
        }), command);
        return records;
    }

    private static long seconds(String s) {
        // Server times are whole seconds, so "1200000000" gives 1200000000000 ms; a missing field
        // gives 0.
        return s == null ? 0 : Long.parseLong(s.trim()) * 1000L;
    }

    /**
     * Checks that the server answers and knows the user.
     *
     * @return the server's "info" fields
     */
    public Map<String, String> getInfo() throws P4ClientException {
        List<Map<String, String>> r = ztag(Arrays.asList("info"), null);
        // An empty map, not null, when the server returned no record.
        return r.isEmpty() ? new HashMap<String, String>() : r.get(0);
    }

    /**
     * @return the newest submitted change list under the base path, 0 if none
     */
    public long getLatestRevision() throws P4ClientException {
        // p4 changes lists the newest change first, so with -m 1 the only record is the latest
        // change.
        List<Map<String, String>> r = ztag(Arrays.asList("changes", "-m", "1", "-s", "submitted", allFiles()), "change");
        return r.isEmpty() ? 0 : Long.parseLong(r.get(0).get("change"));
    }

    /**
     * The submitted change lists under the base path from start to end (inclusive). With details,
     * their files and fixes are read too.
     */
    public Long2ObjectSortedMap<P4ChangeList> getChangeLists(long start, long lookAhead, long end, boolean details, DiffTextCache diffTextCache) throws P4ClientException {
        Long2ObjectSortedMap<P4ChangeList> result = new Long2ObjectAVLTreeMap<P4ChangeList>();
        // The range @start,@end selects the changes from start to end, both inclusive.
        List<String> cmd = Arrays.asList("changes", "-l", "-s", "submitted", allFiles() + "@" + start + ",@" + end);
        for (Map<String, String> r : ztag(cmd, "change")) {
            P4ChangeList cl = new P4ChangeList(Long.parseLong(r.get("change")));
            cl.setUser(r.get("user"));
            cl.setClient(r.get("client"));
            cl.setDate(seconds(r.get("time")));
            String desc = r.get("desc");
            // The description is trimmed, and a missing one becomes an empty comment rather than
            // null.
            cl.addComment(desc == null ? "" : desc.trim());
            // Keyed by change id in a sorted map, so iteration runs from the lowest id to the
            // highest.
            result.put(cl.getId(), cl);
        }
        if (details) {
            addChangeFileInfo(result, false, diffTextCache);
        }
        return result;
    }

    /**
     * Fills in the files of the change lists. In import mode the change lists already hold their
     * files, whose types and sizes are read; otherwise each change list is described, giving its
     * files, actions, types and fixes, and integrations get their source.
     */
    public void addChangeFileInfo(Long2ObjectSortedMap<P4ChangeList> changeLists, boolean importMode, DiffTextCache diffTextCache) throws P4ClientException {
        for (P4ChangeList cl : changeLists.values()) {
            if (importMode) {
                // Import mode keeps the files already on the change list, marks each one as an add
                // and reads only its type and size.
                for (P4ChangePath cp : cl.getChangePaths()) {
                    cp.setAction("add");
                    addFileStat(cp);
                }
                continue;
            }
            // describe -s gives the files and jobs without diffs, as numbered fields: depotFile0,
            // rev0, action0, depotFile1 and so on.
            List<Map<String, String>> r = ztag(Arrays.asList("describe", "-s", Long.toString(cl.getId())), null);
            if (r.isEmpty()) {
                continue;
            }
            Map<String, String> d = r.get(0);
            // Files are read while depotFileN exists, so reading stops at the first gap in the
            // numbering.
            for (int i = 0; d.containsKey("depotFile" + i); i++) {
                P4ChangePath cp = new P4ChangePath(new P4FileSpec(d.get("depotFile" + i), Integer.parseInt(d.get("rev" + i))));
                cp.setAction(d.get("action" + i));
                if (d.containsKey("type" + i)) {
                    cp.setFileType(d.get("type" + i));
                }
                // Deleted and purged revisions have no content, so fstat is not run for them.
                if (!"delete".equals(cp.getAction()) && !"purge".equals(cp.getAction())) {
                    addFileStat(cp);
                }
                // Only integrate, branch and import actions have a source to look up.
                if ("integrate".equals(cp.getAction()) || "branch".equals(cp.getAction()) || "import".equals(cp.getAction())) {
                    addIntegrationSource(cp);
                }
                cl.addChangePath(cp);
            }
            for (int i = 0; d.containsKey("job" + i); i++) {
                cl.addFix(new P4Fix(d.get("job" + i)));
            }
            // Diffs are read in a second describe, after the files are on the change list, because
            // the diff parser looks each file up by depot path.
            addDiffs(cl, diffTextCache);
        }
    }

    /**
     * Reads the diffs of the change list ("describe -du0"): each file's hunks and its added and
     * removed lines, whose text goes to the diff text cache.
     */
    private void addDiffs(final P4ChangeList cl, final DiffTextCache diffTextCache) throws P4ClientException {
        // A one-element array lets the anonymous processor change which file's diff is being read.
        final P4ChangePath[] current = new P4ChangePath[1];
        List<String> cmd = Arrays.asList("describe", "-du0", Long.toString(cl.getId()));
        check(exec.executeCommand(cmd, new P4OutputLineProcessor() {
            public void processLine(String line, int lineNo) {
                Matcher file = DIFF_FILE.matcher(line);
                Matcher hunk = DIFF_HUNK.matcher(line);
                // A new file header closes the cache entry of the previous file before the next
                // one starts.
                if (file.matches()) {
                    finishDiff(current[0], diffTextCache);
                    // A file that is not on the change list gives null, and its hunk and +/- lines
                    // are then skipped.
                    current[0] = cl.getChangePath(P4FileSpec.parse(file.group(1)).getPath());
                    if (current[0] != null && diffTextCache != null) {
                        diffTextCache.startFileRevision(false, current[0]);
                    }
                } else if (current[0] != null && hunk.matches()) {
                    int from = Integer.parseInt(hunk.group(1));
                    int fromCount = hunk.group(2) == null ? 1 : Integer.parseInt(hunk.group(2));
                    int to = Integer.parseInt(hunk.group(3));
                    int toCount = hunk.group(4) == null ? 1 : Integer.parseInt(hunk.group(4));
                    // A zero count means the start names the line before the change, so start+1 is
                    // stored; "@@ -4,0 +5,2 @@" gives Hunk(5, 5, 0, 2).
                    current[0].addHunk(new Hunk(fromCount == 0 ? from + 1 : from, toCount == 0 ? to + 1 : to, fromCount, toCount));
                } else if (current[0] != null && line.startsWith("+")) {
                    current[0].incAdded(1);
                    // The leading '+' is stripped before the line text goes to the cache, and the
                    // same is done with '-' below.
                    if (diffTextCache != null) diffTextCache.addLine(line.substring(1));
                } else if (current[0] != null && line.startsWith("-")) {
                    current[0].incRemoved(1);
                    if (diffTextCache != null) diffTextCache.removeLine(line.substring(1));
                }
            }
        }), cmd);
        // The last file has no header after it, so its cache entry is closed here.
        finishDiff(current[0], diffTextCache);
    }

    private static void finishDiff(P4ChangePath path, DiffTextCache diffTextCache) {
        if (path != null && diffTextCache != null) {
            diffTextCache.finishFileRevision();
        }
    }

    private void addFileStat(P4ChangePath cp) throws P4ClientException {
        // fstat -Ol adds fileSize to the output; only the first record is used, and a missing
        // field leaves the path's value unchanged.
        List<Map<String, String>> r = ztag(Arrays.asList("fstat", "-Ol", cp.getFileSpec().toString()), "depotFile");
        if (!r.isEmpty()) {
            Map<String, String> f = r.get(0);
            if (f.get("headType") != null) {
                cp.setFileType(f.get("headType"));
            }
            if (f.get("fileSize") != null) {
                cp.setFileSize(Long.parseLong(f.get("fileSize")));
            }
        }
    }

    /**
     * The source of an integration comes from "p4 filelog" of the file revision: the first
     * "... from" record.
     */
    private void addIntegrationSource(P4ChangePath cp) throws P4ClientException {
        List<Map<String, String>> r = ztag(Arrays.asList("filelog", "-m", "1", cp.getFileSpec().toString()), "depotFile");
        if (r.isEmpty()) {
            return;
        }
        Map<String, String> f = r.get(0);
        // filelog fields are indexed by revision and then by integration record, so how0,1 is the
        // second record of the first revision shown.
        for (int i = 0; f.containsKey("how0," + i); i++) {
            String how = f.get("how0," + i);
            // The first record whose how ends in " from" wins; "branch from" gives the action
            // "branch", with file0,i at erev0,i as the source.
            if (how.endsWith(" from")) {
                String erev = f.get("erev0," + i);
                // erev comes as "#3", so the '#' is removed; a missing one gives revision 0.
                int rev = erev == null ? 0 : Integer.parseInt(erev.replace("#", ""));
                String action = how.substring(0, how.indexOf(' '));
                cp.setSourceInfo(action, new P4FileSpec(f.get("file0," + i), rev));
                return;
            }
        }
    }

    /**
     * @return branch spec name to its last update time (ms)
     */
    public Map<String, Long> getBranchUpdateTimes() throws P4ClientException {
        Map<String, Long> times = new HashMap<String, Long>();
        for (Map<String, String> r : ztag(Arrays.asList("branches"), "branch")) {
            // A branch without an Update field maps to null, and any other branch to its update
            // time in ms.
            times.put(r.get("branch"), r.get("Update") == null ? null : seconds(r.get("Update")));
        }
        return times;
    }

    /**
     * @return the spec's view lines as mappings, or null if there is no such branch spec
     */
    public P4BranchSpec getBranchSpec(String name) throws P4ClientException {
        final List<P4BranchMapping> mappings = new ArrayList<P4BranchMapping>();
        // Set when the output holds an Update or Access field; without either, the method returns
        // null.
        final boolean[] found = new boolean[1];
        List<String> cmd = Arrays.asList("branch", "-o", name);
        check(exec.executeFieldCommand(cmd, true, new P4FieldProcessor() {
            public void processField(String fieldName, String fieldValue) {
                if ("Update".equals(fieldName) || "Access".equals(fieldName)) {
                    found[0] = true;
                } else if ("View".equals(fieldName)) {
                    // A view line is split on whitespace; exclusion lines (leading '-') and lines
                    // that do not split into exactly two parts, such as quoted paths with spaces,
                    // are skipped.
                    String[] parts = fieldValue.trim().split("\\s+");
                    if (parts.length == 2 && !parts[0].startsWith("-")) {
                        mappings.add(new P4BranchMapping(parts[0], parts[1]));
                    }
                }
            }
        }), cmd);
        return found[0] ? new P4BranchSpec(name, mappings) : null;
    }

    /**
     * @return the job with the fields of its spec
     */
    public P4Job getJob(String name) throws P4ClientException {
        final P4Job job = new P4Job(name);
        List<String> cmd = Arrays.asList("job", "-o", name);
        check(exec.executeFieldCommand(cmd, false, new P4FieldProcessor() {
            public void processField(String fieldName, String fieldValue) {
                job.setField(fieldName, fieldValue);
            }
        }), cmd);
        return job;
    }

    /**
     * Visits the labels of the server that have files under the given paths.
     */
    public void visitLabels(Collection<String> paths, P4Visitor.LabelVisitor visitor) throws P4ClientException {
        // A mutable list so path arguments can be appended; with null paths the command lists
        // every label.
        List<String> cmd = new ArrayList<String>(Arrays.asList("labels"));
        if (paths != null) {
            for (String path : paths) {
                cmd.add(path + "/...");
            }
        }
        for (Map<String, String> r : ztag(cmd, "label")) {
            visitor.visit(toLabel(r));
        }
    }

    private static P4Label toLabel(Map<String, String> r) {
        String update = r.get("Update");
        String access = r.get("Access");
        // A label's time is the later of its Update and Access times, with a missing one counting
        // as 0.
        return new P4Label(r.get("label"), Math.max(seconds(update), seconds(access)));
    }

    /**
     * @return the label, or null if there is none of that name
     */
    public P4Label getLabel(String name) throws P4ClientException {
        // Scans every label for an exact name match and returns the first one found.
        for (Map<String, String> r : ztag(Arrays.asList("labels"), "label")) {
            if (name.equals(r.get("label"))) {
                return toLabel(r);
            }
        }
        return null;
    }

    public void visitLabelFiles(String label, P4Visitor.FileVisitor visitor) throws P4ClientException {
        // The @label specifier selects the files under the base path as the label records them.
        visitFiles(allFiles() + "@" + label, visitor);
    }

    /**
     * Visits the files under the path that exist at the change list (deleted ones are left out).
     */
    public void visitRevisionFiles(String basePath, long changeListId, P4Visitor.FileVisitor visitor) throws P4ClientException {
        visitFiles(basePath + "/...@" + changeListId, visitor);
    }

    private void visitFiles(String spec, P4Visitor.FileVisitor visitor) throws P4ClientException {
        List<String> cmd = Arrays.asList("files", spec);
        final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        String status = exec.executeZTagCommand(cmd, "depotFile", new P4ZTagProcessor() {
            public void processGroup(Map<String, String> group) {
                records.add(group);
            }
        });
        // A status containing "no such file" is treated as an empty result rather than a failure,
        // and any records gathered before it are still visited.
        if (status != null && status.indexOf("no such file") < 0) {
            check(status, cmd);
        }
        for (Map<String, String> r : records) {
            String action = r.get("action");
            // Revisions whose action ends in delete (such as delete and move/delete), and purged
            // revisions, have no content and are skipped.
            if (action != null && (action.endsWith("delete") || action.equals("purge"))) {
                continue;
            }
            visitor.visit(new P4FileSpec(r.get("depotFile"), Integer.parseInt(r.get("rev"))));
        }
    }

    public void streamContent(String path, long changeListId, String kopt, P4Visitor.ProcessOutputVisitor visitor) throws P4ClientException {
        print(path + "@" + changeListId, kopt, visitor);
    }

    public void streamContent(P4FileSpec file, String kopt, P4Visitor.ProcessOutputVisitor visitor) throws P4ClientException {
        print(file.toString(), kopt, visitor);
    }

    private void print(String spec, String kopt, P4Visitor.ProcessOutputVisitor visitor) throws P4ClientException {
        List<String> cmd = new ArrayList<String>(Arrays.asList("print", "-q"));
        // kopt is added as an extra print flag only when it is non-empty; -q drops the header
        // line, so only content is streamed.
        if (kopt != null && kopt.length() > 0) {
            cmd.add(kopt);
        }
        cmd.add(spec);
        check(exec.executeAndStream(cmd, null, visitor), cmd);
    }

    /**
     * Prints the files in one command: each file's content follows its header line
     * "//path#rev - action change N (type)".
     */
    public void streamMultipleContent(Collection<P4FileSpec> files, P4Visitor.ProcessOutputVisitor visitor) throws P4ClientException {
        if (files.isEmpty()) {
            return;
        }
        // The specs are passed to executeAndStream as input text, one per line, rather than as
        // arguments; without -q each file's content follows its header line.
        StringBuilder input = new StringBuilder();
        for (P4FileSpec f : files) {
            input.append(f).append('\n');
        }
        List<String> cmd = Arrays.asList("print");
        check(exec.executeAndStream(cmd, input.toString(), visitor), cmd);
    }

    /**
     * @return whether the content was written to the file
     */
    public boolean exportContent(String path, File file, long changeListId) throws P4ClientException {
        final OutputStream out;
        try {
            // The file is opened before the command runs, so a file that cannot be created fails
            // as a P4ClientException before any p4 command runs.
            out = new FileOutputStream(file);
        } catch (IOException e) {
            throw new P4ClientException(e);
        }
        try {
            List<String> cmd = Arrays.asList("print", "-q", path + "@" + changeListId);
            // A failed command gives false instead of an exception; the stream is closed in the
            // finally block either way.
            return exec.executeAndStream(cmd, null, out) == null;
        } finally {
            IOHelper.close(out);
        }
    }

    /**
     * Annotates the file at the change list; each output line is "change: text".
     */
    public void getBlame(String fileSpec, long changeListId, boolean unicode, final AnnotateCallBack callback) throws P4ClientException {
        // -c reports change numbers instead of revisions and -q drops the header, so each line
        // starts with its change number.
        List<String> cmd = Arrays.asList("annotate", "-c", "-q", fileSpec + "@" + changeListId);
        check(exec.executeCommand(cmd, new P4OutputLineProcessor() {
            public void processLine(String line, int lineNo) {
                int colon = line.indexOf(": ");
                // "12: x" gives singleLine(12, "x"); a line without a numeric prefix before ": "
                // goes to continueLine whole.
                if (colon > 0 && line.substring(0, colon).matches("\\d+")) {
                    callback.singleLine(Long.parseLong(line.substring(0, colon)), line.substring(colon + 2));
                } else {
                    callback.continueLine(line);
                }
            }
        }), cmd);
    }
}
