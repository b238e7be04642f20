/*
 * Reads files and revisions from a CVS repository stored as a directory tree of RCS ",v" files
 * under the configured root. Directory listings hide Attic directories and, at the top level,
 * CVSROOT. File listings merge a directory's ",v" files with those in its Attic, so dead files
 * appear under the directory above. Every revision read locates the ",v" file, parses it into a
 * history whose ChangeTree supplies the revision's text through an opened file stream, then closes
 * that stream in a finally. Text reads expand keywords line by line in the repository charset;
 * binary reads decode as ISO-8859-1 and write each char back as one byte.
 */
package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.Path;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A directory of RCS ,v files. Files in Attic directories are dead files of the directory above.
 */
public class CvsRepository {
    private final CvsRepositoryConfig cfg;
    private final File root;

    public CvsRepository(CvsRepositoryConfig cfg) {
        this.cfg = cfg;
        this.root = new File(cfg.getCvsRoot());
    }

    public String getName() {
        return cfg.getName();
    }

    public Charset getCharset() {
        return cfg.getCharset();
    }

    private File dirFile(Path dir) {
        // The root Path maps to the root directory itself; any other path is resolved below it.
        return dir.isRoot() ? root : new File(root, dir.getPath());
    }

    public boolean isDir(Path path) {
        // A directory whose own name is Attic does not count as a directory.
        return dirFile(path).isDirectory() && !"Attic".equals(dirFile(path).getName());
    }

    /** Sub directories, without CVSROOT at the top and without Attic. */
    public Path[] listDirs(Path dir) {
        List<Path> result = new ArrayList<Path>();
        File[] files = dirFile(dir).listFiles();
        if (files != null) {
            // Sorting by File's natural order makes the listing come out in name order instead of
            // the file system's order.
            Arrays.sort(files);
            for (File f : files) {
                if (!f.isDirectory() || f.getName().equals("Attic")) continue;
                // CVSROOT is hidden only directly under the root; a deeper directory with that
                // name is listed.
                if (dir.isRoot() && f.getName().equals("CVSROOT")) continue;
                result.add(new Path(dir, f.getName()));
            }
        }
        return result.toArray(new Path[result.size()]);
    }

    /** The paths of the ,v files of a directory and its Attic, without the ,v. */
    public Path[] listFiles(Path dir) {
        List<Path> result = new ArrayList<Path>();
        addFiles(dirFile(dir), dir, result);
        // The main directory is scanned before the Attic, so a file found in both keeps the main
        // directory's place and is listed once.
        addFiles(new File(dirFile(dir), "Attic"), dir, result);
        return result.toArray(new Path[result.size()]);
    }

    private void addFiles(File d, Path dir, List<Path> result) {
        File[] files = d.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName();
            if (f.isFile() && n.endsWith(",v")) {
                // "foo.c,v" becomes the path "foo.c" in the given directory.
                Path p = new Path(dir, n.substring(0, n.length() - 2));
                if (!result.contains(p)) result.add(p);
            }
        }
    }

    /** The ,v file of a path, looked for in its directory then in the Attic. */
    public File getFilesystemFileForPath(Path path) throws FileNotFoundException {
        // The main directory is preferred: "a/b.c" looks for "a/b.c,v" and only then for
        // "a/Attic/b.c,v".
        File f = new File(root, path.getPath() + ",v");
        if (f.isFile()) return f;
        File attic = new File(new File(f.getParentFile(), "Attic"), f.getName());
        if (attic.isFile()) return attic;
        throw new FileNotFoundException("no RCS file for " + path);
    }

    public RcsFileHistoryFactory.Result getFileHistory(Path path) throws IOException, RCSParser.ParseException {
        return RcsFileHistoryFactory.getFileHistory(getName(), getFilesystemFileForPath(path), path, getCharset());
    }

    /**
     * Writes the text of a revision, its keywords expanded in the file's mode unless k overrides it.
     */
    public void getTextRevision(Path path, Revision rev, KeywordExpansion.KeywordExpansionInfo ki,
                                OutputStream out, KeywordExpansion k) throws IOException, RCSParser.ParseException {
        File f = getFilesystemFileForPath(path);
        RCSParser parser = new RCSParser(f);
        RcsFileHistoryFactory.Result r = parser.buildHistory(getName(), path, getCharset());
        // A given k wins; otherwise the file's own expand mode is used, and "kv" when the file
        // sets none.
        if (k == null) k = KeywordExpansion.parse(parser.getExpand() == null ? "kv" : parser.getExpand());
        String rcsName = f.getName();
        String source = f.getAbsolutePath();
        ChangeTree tree = r.getTree();
        // The file stream must be opened before getRevisionReader and is closed in the finally
        // however the read ends.
        tree.initFileStream();
        try {
            BufferedReader in = new BufferedReader(tree.getRevisionReader(rev));
            StringBuilder line = new StringBuilder();
            int c;
            // Characters are gathered up to each '\n' so every line, newline included, is expanded
            // on its own and then encoded in the repository charset.
            while ((c = in.read()) != -1) {
                line.append((char) c);
                if (c == '\n') {
                    out.write(k.expand(line.toString(), ki, rcsName, source).getBytes(getCharset()));
                    line.setLength(0);
                }
            }
            // A last line without a trailing newline is still expanded and written.
            if (line.length() > 0) out.write(k.expand(line.toString(), ki, rcsName, source).getBytes(getCharset()));
        } catch (ChangeTree.DiffTextException e) {
            // DiffTextException is rethrown as a ParseException so callers handle one failure
            // type.
            throw new RCSParser.ParseException(e.getMessage());
        } finally {
            tree.closeFileStream();
        }
    }

    public void getBinaryRevision(Path path, Revision rev, OutputStream out) throws IOException, RCSParser.ParseException {
        RcsFileHistoryFactory.Result r = RcsFileHistoryFactory.getFileHistory(getName(),
                getFilesystemFileForPath(path), path, Charset.forName("ISO-8859-1"));
        ChangeTree tree = r.getTree();
        tree.initFileStream();
        try {
            Reader in = tree.getRevisionReader(rev);
            int c;
            while ((c = in.read()) != -1) out.write(c);
        } catch (ChangeTree.DiffTextException e) {
            throw new RCSParser.ParseException(e.getMessage());
        } finally {
            tree.closeFileStream();
        }
    }
}
