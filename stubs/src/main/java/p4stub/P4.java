/*
 * Imitates the p4 command line client from a depot kept as property files and content files under
 * the folder named before the port in -p. main reads the global options and builds a P4 that loads
 * every change list into a map sorted by number. run then hands each command to one handler, and
 * each handler prints through record or the output stream.
 */
package p4stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the Perforce command line client "p4" and its server: it answers the commands and
 * output forms the repository scanner's client uses (info, login, changes, describe [-du0], fstat,
 * filelog, files, print, annotate, labels, branches, branch -o, job -o) from a depot kept in a
 * folder on this machine, and makes that depot (submit, tag, job -i, fix, branch -i). The folder
 * is the server setting: "-p FOLDER:PORT". Every answer is computed from the folder:
 * <pre>
 * changes/N        properties: user, client, time (s), desc, file.I = "path#rev action type [how from#rev]", job.I
 * files/PATH/REV   the content of revision REV of depot file //PATH
 * labels/NAME      properties: update, access (s), file.I = "path#rev"
 * jobs/NAME        properties: the job's fields
 * branches/NAME    properties: update (s), view.I = "from to"
 * </pre>
 * Global options: -p, -u, -C, -ztag, -x - (arguments, one a line, on standard input).
 */
public class P4 {
    private final File root;
    private final String user;
    private final boolean tagged;
    private final PrintStream out;
    private final TreeMap<Long, Properties> changes = new TreeMap<Long, Properties>();

    P4(File root, String user, boolean tagged, PrintStream out) throws IOException {
        this.root = root;
        this.user = user;
        this.tagged = tagged;
        this.out = out;
        File[] cs = new File(root, "changes").listFiles();
        if (cs != null) {
            for (File f : cs) {
                changes.put(Long.parseLong(f.getName()), load(f));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        String port = null;
        String user = System.getProperty("user.name");
        boolean tagged = false;
        boolean argsFromStdin = false;
        int i = 0;
        for (; i < args.length && args[i].startsWith("-"); i++) {
            String a = args[i];
            if (a.equals("-p")) port = args[++i];
            else if (a.equals("-u")) user = args[++i];
            else if (a.equals("-C")) i++;
            else if (a.equals("-ztag")) tagged = true;
            else if (a.equals("-x")) { i++; argsFromStdin = true; }
            else { System.err.println("Unknown global option " + a); System.exit(1); }
        }
        File root = port == null || port.lastIndexOf(':') < 0 ? null : new File(port.substring(0, port.lastIndexOf(':')));
        if (root == null || !new File(root, "changes").isDirectory()) {
            System.err.println("Perforce client error:\n\tConnect to server failed; check $P4PORT.\n\tNo depot at " + port);
            System.exit(1);
        }
        if (i >= args.length) {
            System.err.println("No command given");
            System.exit(1);
        }
        List<String> cmdArgs = new ArrayList<String>(Arrays.asList(args).subList(i + 1, args.length));
        String stdin = readAll(System.in);
        if (argsFromStdin) {
            for (String line : stdin.split("\n")) {
                if (line.trim().length() > 0) cmdArgs.add(line.trim());
            }
        }
        PrintStream out = new PrintStream(new FileOutputStream(java.io.FileDescriptor.out), false, "UTF-8");
        try {
            String error = new P4(root, user, tagged, out).run(args[i], cmdArgs, stdin);
            out.flush();
            if (error != null) {
                System.err.println(error);
                System.exit(1);
            }
        } catch (RuntimeException e) {
            out.flush();
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    String run(String cmd, List<String> a, String stdin) throws IOException {
        if (cmd.equals("info")) {
            record("userName", user, "serverRoot", root.getAbsolutePath(), "serverVersion", "p4stub");
        } else if (cmd.equals("login")) {
            // Real p4 login asks for a password; this stub reads none and always reports success.
            out.println("User " + user + " logged in.");
        } else if (cmd.equals("changes")) {
            changes(a);
        } else if (cmd.equals("describe") && a.contains("-du0")) {
            describeDiffs(Long.parseLong(a.get(a.size() - 1)));
        } else if (cmd.equals("describe")) {
            // Without -du0 this stub prints no diffs, while p4 describe prints them unless -s is
            // given.
            describe(Long.parseLong(a.get(a.size() - 1)));
        } else if (cmd.equals("fstat")) {
            for (String spec : noOptions(a)) fstat(spec);
        } else if (cmd.equals("filelog")) {
            for (String spec : noOptions(a)) filelog(spec);
        } else if (cmd.equals("files")) {
            for (String spec : noOptions(a)) if (!files(spec)) return spec + " - no such file(s).";
        } else if (cmd.equals("print")) {
            boolean quiet = a.contains("-q");
            for (String spec : noOptions(a)) if (!print(spec, quiet)) return spec + " - no such file(s).";
        } else if (cmd.equals("annotate")) {
            for (String spec : noOptions(a)) annotate(spec);
        } else if (cmd.equals("labels")) {
            labels();
        } else if (cmd.equals("branches")) {
            branches();
        } else if (cmd.equals("branch") && a.contains("-o")) {
            branchForm(a.get(a.size() - 1));
        } else if (cmd.equals("job") && a.contains("-o")) {
            jobForm(a.get(a.size() - 1));
        } else if (cmd.equals("submit")) {
            submit(a, stdin);
        } else if (cmd.equals("tag")) {
            tag(a);
        } else if (cmd.equals("job") && a.contains("-i")) {
            jobIn(stdin);
        } else if (cmd.equals("fix")) {
            fix(a);
        } else if (cmd.equals("branch") && a.contains("-i")) {
            branchIn(stdin);
        } else {
            return "Unknown command: " + cmd + " " + a;
        }
        return null;
    }

    // ---------------------------------------------------------------- reading

    /** One revision of a file as a change list records it. */
    static class Rev {
        String path;
        int rev;
        String action;
        String type;
        String how;
        String from;
        long change;
    }

    private List<Rev> revs(long change) {
        List<Rev> result = new ArrayList<Rev>();
        Properties p = changes.get(change);
        for (int i = 0; p.getProperty("file." + i) != null; i++) {
            String[] w = p.getProperty("file." + i).split(" ");
            Rev r = new Rev();
            int hash = w[0].lastIndexOf('#');
            r.path = w[0].substring(0, hash);
            r.rev = Integer.parseInt(w[0].substring(hash + 1));
            r.action = w[1];
            r.type = w[2];
            if (w.length > 4) {
                r.how = w[3];
                r.from = w[4];
            }
            r.change = change;
            result.add(r);
        }
        return result;
    }

    /** Every revision of every file, oldest first. */
    private List<Rev> allRevs() {
        List<Rev> all = new ArrayList<Rev>();
        for (long c : changes.keySet()) all.addAll(revs(c));
        return all;
    }

    private Rev find(String path, int rev) {
        for (Rev r : allRevs()) if (r.path.equals(path) && r.rev == rev) return r;
        return null;
    }

    /**
     * The file revisions a spec names: "path[/...]" with "#rev", "@change", "@label" or
     * "@from,@to" (the newest revision in the range of each file).
     */
    private List<Rev> resolve(String spec) throws IOException {
        String path = spec;
        String at = null;
        int hashRev = -1;
        int p = spec.indexOf('@');
        if (p >= 0) { path = spec.substring(0, p); at = spec.substring(p + 1); }
        else if (spec.indexOf('#') >= 0) { path = spec.substring(0, spec.indexOf('#')); hashRev = Integer.parseInt(spec.substring(spec.indexOf('#') + 1)); }
        boolean tree = path.endsWith("/...");
        String prefix = tree ? path.substring(0, path.length() - 3) : path;
        Map<String, Rev> latest = new TreeMap<String, Rev>();
        if (at != null && !at.matches("[0-9,@]+")) {
            Properties label = load(new File(root, "labels/" + at));
            for (int i = 0; label.getProperty("file." + i) != null; i++) {
                String f = label.getProperty("file." + i);
                Rev r = find(f.substring(0, f.lastIndexOf('#')), Integer.parseInt(f.substring(f.lastIndexOf('#') + 1)));
                if (r != null && (tree ? r.path.startsWith(prefix) : r.path.equals(path))) latest.put(r.path, r);
            }
            return new ArrayList<Rev>(latest.values());
        }
        long lo = 0, hi = Long.MAX_VALUE;
        if (at != null) {
            String[] range = at.replace("@", "").split(",");
            if (range.length == 2) { lo = Long.parseLong(range[0]); hi = Long.parseLong(range[1]); }
            else hi = Long.parseLong(range[0]);
        }
        for (Rev r : allRevs()) {
            if (!(tree ? r.path.startsWith(prefix) : r.path.equals(path))) continue;
            if (hashRev >= 0 ? r.rev == hashRev : (r.change >= lo && r.change <= hi)) latest.put(r.path, r);
        }
        return new ArrayList<Rev>(latest.values());
    }

    private File content(Rev r) {
        return new File(root, "files/" + r.path.substring(2) + "/" + r.rev);
    }

    private boolean deleted(Rev r) {
        return r.action.equals("delete") || r.action.equals("purge");
    }

    private void changes(List<String> a) throws IOException {
        int max = a.contains("-m") ? Integer.parseInt(a.get(a.indexOf("-m") + 1)) : Integer.MAX_VALUE;
        List<String> specs = noOptions(a);
        List<Long> ids = new ArrayList<Long>(changes.descendingKeySet());
        int n = 0;
        for (long id : ids) {
            if (n >= max) break;
            boolean match = specs.isEmpty();
            for (String spec : specs) {
                for (Rev r : resolveAll(spec)) if (r.change == id) match = true;
            }
            if (!match) continue;
            Properties p = changes.get(id);
            // Only -m and path specs are read here; other p4 changes options, such as -s or -u,
            // are ignored.
            record("change", "" + id, "time", p.getProperty("time"), "user", p.getProperty("user"),
                    "client", p.getProperty("client"), "status", "submitted", "desc", p.getProperty("desc"));
            n++;
        }
    }

    /** Every revision (not only the newest per file) that a path spec with a range names. */
    private List<Rev> resolveAll(String spec) {
        String path = spec.indexOf('@') >= 0 ? spec.substring(0, spec.indexOf('@')) : spec;
        long lo = 0, hi = Long.MAX_VALUE;
        if (spec.indexOf('@') >= 0) {
            String[] range = spec.substring(spec.indexOf('@') + 1).replace("@", "").split(",");
            if (range.length == 2) { lo = Long.parseLong(range[0]); hi = Long.parseLong(range[1]); } else hi = Long.parseLong(range[0]);
        }
        String prefix = path.endsWith("/...") ? path.substring(0, path.length() - 3) : path;
        List<Rev> result = new ArrayList<Rev>();
        for (Rev r : allRevs()) {
            if ((path.endsWith("/...") ? r.path.startsWith(prefix) : r.path.equals(path)) && r.change >= lo && r.change <= hi) result.add(r);
        }
        return result;
    }

    private void describe(long id) {
        Properties p = changes.get(id);
        if (p == null) throw new IllegalArgumentException(id + " - no such changelist.");
        List<String> kv = new ArrayList<String>(Arrays.asList("change", "" + id, "user", p.getProperty("user"),
                "client", p.getProperty("client"), "time", p.getProperty("time"), "desc", p.getProperty("desc"), "status", "submitted"));
        List<Rev> rs = revs(id);
        for (int i = 0; i < rs.size(); i++) {
            kv.addAll(Arrays.asList("depotFile" + i, rs.get(i).path, "action" + i, rs.get(i).action, "type" + i, rs.get(i).type, "rev" + i, "" + rs.get(i).rev));
        }
        for (int i = 0; p.getProperty("job." + i) != null; i++) {
            kv.addAll(Arrays.asList("job" + i, p.getProperty("job." + i)));
        }
        record(kv.toArray(new String[kv.size()]));
    }

    /**
     * "describe -du0 N": the change list's text files that have a previous revision, each as
     * "==== //path#rev (type) ====" and its unified diff hunks without context lines.
     */
    private void describeDiffs(long id) throws IOException {
        Properties p = changes.get(id);
        if (p == null) throw new IllegalArgumentException(id + " - no such changelist.");
        out.println("Change " + id + " by " + p.getProperty("user") + "@" + p.getProperty("client"));
        out.println();
        out.println("Differences ...");
        for (Rev r : revs(id)) {
            Rev prev = find(r.path, r.rev - 1);
            if (deleted(r) || prev == null || deleted(prev) || !r.type.contains("text")) continue;
            out.println();
            out.println("==== " + r.path + "#" + r.rev + " (" + r.type + ") ====");
            out.println();
            String[] a = lines(prev), b = lines(r);
            int[][] lcs = new int[a.length + 1][b.length + 1];
            for (int i = a.length - 1; i >= 0; i--) {
                for (int j = b.length - 1; j >= 0; j--) {
                    lcs[i][j] = a[i].equals(b[j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
                }
            }
            int i = 0, j = 0;
            while (i < a.length || j < b.length) {
                if (i < a.length && j < b.length && a[i].equals(b[j])) { i++; j++; continue; }
                int i0 = i, j0 = j;
                while ((i < a.length || j < b.length) && !(i < a.length && j < b.length && a[i].equals(b[j]))) {
                    if (j == b.length || (i < a.length && lcs[i + 1][j] >= lcs[i][j + 1])) i++; else j++;
                }
                out.println("@@ -" + (i == i0 ? i0 : i0 + 1) + "," + (i - i0) + " +" + (j == j0 ? j0 : j0 + 1) + "," + (j - j0) + " @@");
                for (int k = i0; k < i; k++) out.println("-" + a[k]);
                for (int k = j0; k < j; k++) out.println("+" + b[k]);
            }
        }
    }

    private String[] lines(Rev r) throws IOException {
        String text = new String(Files.readAllBytes(content(r).toPath()), "UTF-8");
        return text.length() == 0 ? new String[0] : text.split("\n");
    }

    private void fstat(String spec) throws IOException {
        for (Rev r : resolve(spec)) {
            List<String> kv = new ArrayList<String>(Arrays.asList("depotFile", r.path, "headAction", r.action, "headType", r.type,
                    "headChange", "" + r.change, "headRev", "" + r.rev));
            // p4 fstat reports fileSize only with -Ol; this stub adds it for every revision that
            // is not deleted.
            if (!deleted(r)) kv.addAll(Arrays.asList("fileSize", "" + content(r).length()));
            record(kv.toArray(new String[kv.size()]));
        }
    }

    private void filelog(String spec) throws IOException {
        // p4 filelog lists every revision of each file; this stub lists only the newest revision
        // in the spec's range, always as rev0, with srev fixed at #none.
        for (Rev r : resolve(spec)) {
            List<String> kv = new ArrayList<String>(Arrays.asList("depotFile", r.path, "rev0", "" + r.rev, "change0", "" + r.change,
                    "action0", r.action, "type0", r.type));
            if (r.from != null) {
                int hash = r.from.lastIndexOf('#');
                kv.addAll(Arrays.asList("how0,0", r.how + " from", "file0,0", r.from.substring(0, hash), "srev0,0", "#none", "erev0,0", r.from.substring(hash)));
            }
            record(kv.toArray(new String[kv.size()]));
        }
    }

    private boolean files(String spec) throws IOException {
        List<Rev> rs = resolve(spec);
        for (Rev r : rs) {
            record("depotFile", r.path, "rev", "" + r.rev, "change", "" + r.change, "action", r.action, "type", r.type);
        }
        return !rs.isEmpty();
    }

    private boolean print(String spec, boolean quiet) throws IOException {
        boolean any = false;
        for (Rev r : resolve(spec)) {
            if (deleted(r)) continue;
            any = true;
            if (!quiet) out.println(r.path + "#" + r.rev + " - " + r.action + " change " + r.change + " (" + r.type + ")");
            out.write(Files.readAllBytes(content(r).toPath()));
        }
        return any;
    }

    /**
     * Each line with the change list that last changed it: a line of a revision is taken from the
     * previous revision when it is equal there at the same position or is an unchanged prefix line.
     */
    private void annotate(String spec) throws IOException {
        // Lines are matched by position, not by a diff as in p4, so an inserted line can credit
        // later lines to the newer change. Change numbers are printed where p4 prints revision
        // numbers unless -c is given.
        for (Rev r : resolve(spec)) {
            List<String[]> lines = null;
            for (Rev x : allRevs()) {
                if (!x.path.equals(r.path) || x.rev > r.rev || deleted(x)) continue;
                String[] text = new String(Files.readAllBytes(content(x).toPath()), "UTF-8").split("\n", -1);
                List<String[]> next = new ArrayList<String[]>();
                for (int i = 0; i < text.length; i++) {
                    if (i == text.length - 1 && text[i].length() == 0) break;
                    String change = "" + x.change;
                    if (lines != null && i < lines.size() && lines.get(i)[1].equals(text[i])) change = lines.get(i)[0];
                    next.add(new String[]{change, text[i]});
                }
                lines = next;
            }
            if (lines != null) for (String[] l : lines) out.println(l[0] + ": " + l[1]);
        }
    }

    private void labels() throws IOException {
        File[] ls = new File(root, "labels").listFiles();
        if (ls == null) return;
        Arrays.sort(ls);
        for (File f : ls) {
            Properties p = load(f);
            record("label", f.getName(), "Update", p.getProperty("update"), "Access", p.getProperty("access"), "Owner", p.getProperty("owner", user));
        }
    }

    private void branches() throws IOException {
        File[] bs = new File(root, "branches").listFiles();
        if (bs == null) return;
        Arrays.sort(bs);
        for (File f : bs) {
            record("branch", f.getName(), "Update", load(f).getProperty("update"));
        }
    }

    private void branchForm(String name) throws IOException {
        File f = new File(root, "branches/" + name);
        out.println("# A Perforce Branch Specification.");
        out.println("Branch:\t" + name);
        if (!f.isFile()) {
            out.println("View:");
            return;
        }
        Properties p = load(f);
        out.println("Update:\t" + p.getProperty("update"));
        // The Access line repeats the update time, since branch files here store no access time.
        out.println("Access:\t" + p.getProperty("update"));
        out.println("View:");
        for (int i = 0; p.getProperty("view." + i) != null; i++) out.println("\t" + p.getProperty("view." + i));
    }

    private void jobForm(String name) throws IOException {
        File f = new File(root, "jobs/" + name);
        out.println("# A Perforce Job Specification.");
        out.println("Job:\t" + name);
        Properties p = f.isFile() ? load(f) : new Properties();
        for (String k : new TreeMap<Object, Object>(p).keySet().toArray(new String[0])) {
            String[] v = p.getProperty(k).split("\n");
            if (v.length == 1) {
                out.println(k + ":\t" + v[0]);
            } else {
                out.println(k + ":");
                for (String line : v) out.println("\t" + line);
            }
        }
    }

    /**
     * Without -ztag this stub prints key: value blocks, while p4 prints its own one-line forms,
     * such as "Change N on DATE by USER@CLIENT" for changes.
     */
    private void record(String... kv) {
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] == null) continue;
            if (tagged) {
                out.println("... " + kv[i] + " " + kv[i + 1]);
            } else {
                out.println(kv[i] + ": " + kv[i + 1]);
            }
        }
        out.println();
    }

    // ---------------------------------------------------------------- making the depot

    /**
     * "submit -d DESC [-t TIME]"; standard input has one line per file:
     * "ACTION //path TYPE [LOCALFILE] [HOW //from#rev]" (no local file for delete). File
     * revisions are numbered on from the file's previous one.
     */
    private void submit(List<String> a, String stdin) throws IOException {
        // p4 submit sends the opened files of a client workspace; this stub takes the file list,
        // with local content paths, from lines on standard input.
        long id = changes.isEmpty() ? 1 : changes.lastKey() + 1;
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("client", user + "-client");
        p.setProperty("desc", a.get(a.indexOf("-d") + 1));
        p.setProperty("time", a.contains("-t") ? a.get(a.indexOf("-t") + 1) : "" + System.currentTimeMillis() / 1000);
        int i = 0;
        for (String line : stdin.split("\n")) {
            if (line.trim().length() == 0) continue;
            String[] w = line.trim().split(" ");
            int rev = 1;
            for (Rev r : allRevs()) if (r.path.equals(w[1])) rev = r.rev + 1;
            String entry = w[1] + "#" + rev + " " + w[0] + " " + w[2];
            int k = 3;
            if (!w[0].equals("delete")) {
                File dest = new File(root, "files/" + w[1].substring(2) + "/" + rev);
                dest.getParentFile().mkdirs();
                Files.copy(new File(w[k++]).toPath(), dest.toPath());
            }
            if (w.length > k + 1) entry += " " + w[k] + " " + w[k + 1];
            p.setProperty("file." + i++, entry);
        }
        save(p, new File(root, "changes/" + id));
        out.println("Change " + id + " submitted.");
    }

    /** "tag -l LABEL spec...": the label holds the revisions the specs name. */
    private void tag(List<String> a) throws IOException {
        String name = a.get(a.indexOf("-l") + 1);
        Properties p = new Properties();
        String now = "" + System.currentTimeMillis() / 1000;
        p.setProperty("update", now);
        p.setProperty("access", now);
        int i = 0;
        for (String spec : a.subList(a.indexOf("-l") + 2, a.size())) {
            for (Rev r : resolve(spec)) if (!deleted(r)) p.setProperty("file." + i++, r.path + "#" + r.rev);
        }
        new File(root, "labels").mkdirs();
        save(p, new File(root, "labels/" + name));
        out.println("Label " + name + " tagged " + i + " files.");
    }

    /** "job -i": a form of "Field: value" lines; "Job" names it. */
    private void jobIn(String stdin) throws IOException {
        Properties p = new Properties();
        String name = null;
        for (String line : stdin.split("\n")) {
            int c = line.indexOf(':');
            if (c <= 0 || line.startsWith("#")) continue;
            String k = line.substring(0, c).trim(), v = line.substring(c + 1).trim();
            if (k.equals("Job")) name = v; else p.setProperty(k, v);
        }
        new File(root, "jobs").mkdirs();
        save(p, new File(root, "jobs/" + name));
        out.println("Job " + name + " saved.");
    }

    /** "fix -c CHANGE JOB...": the change list fixes the jobs. */
    private void fix(List<String> a) throws IOException {
        long id = Long.parseLong(a.get(a.indexOf("-c") + 1));
        Properties p = changes.get(id);
        int i = 0;
        while (p.getProperty("job." + i) != null) i++;
        for (String job : a.subList(a.indexOf("-c") + 2, a.size())) p.setProperty("job." + i++, job);
        save(p, new File(root, "changes/" + id));
        out.println("Change " + id + " fixes " + a.subList(a.indexOf("-c") + 2, a.size()));
    }

    /** "branch -i": "Branch: NAME" and "View:" followed by tab-indented "from to" lines. */
    private void branchIn(String stdin) throws IOException {
        Properties p = new Properties();
        String name = null;
        int i = 0;
        for (String line : stdin.split("\n")) {
            if (line.startsWith("Branch:")) name = line.substring(7).trim();
            else if (line.startsWith("\t")) p.setProperty("view." + i++, line.trim());
        }
        p.setProperty("update", "" + System.currentTimeMillis() / 1000);
        new File(root, "branches").mkdirs();
        save(p, new File(root, "branches/" + name));
        out.println("Branch " + name + " saved.");
    }

    // ---------------------------------------------------------------- helpers

    private static List<String> noOptions(List<String> a) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < a.size(); i++) {
            String s = a.get(i);
            if (s.equals("-m")) i++;
            else if (!s.startsWith("-")) r.add(s);
        }
        return r;
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(f);
        try {
            p.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        return p;
    }

    private static void save(Properties p, File f) throws IOException {
        f.getParentFile().mkdirs();
        OutputStream o = new FileOutputStream(f);
        try {
            p.store(new java.io.OutputStreamWriter(o, "UTF-8"), null);
        } finally {
            o.close();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in.available() <= 0 && System.console() != null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buf = new char[4096];
        for (int n; (n = r.read(buf)) > 0;) sb.append(buf, 0, n);
        return sb.toString();
    }
}
