/*
 * Serves a repository directory as a zip archive streamed straight into the response.
 * handleRequest resolves the directory, also accepting a trailing archive name, and checks that
 * archives are enabled and that the directory is neither excluded nor missing. It then writes the
 * headers and walks the tree through addDir, which adds each live file's latest revision and
 * recurses into subdirectories that are not excluded. The local and full paths are moved up
 * together, so they keep naming the same directory.
 */
package com.evbevex.fisheye.web.tarball;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.web.BaseAction;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the latest revision of every file under the directory (deleted files and the
 * repository's tarball excludes left out) as one zip archive.
 */
public class TarballAction extends BaseAction {

    /**
     * @return the archive name without extension: the full path's components joined by '-'
     */
    public static String makeTarballFilename(Path fpath) {
        StringBuffer buf = new StringBuffer();
        for (String c : fpath.getComponents()) {
            if (buf.length() > 0) buf.append('-');
            buf.append(c);
        }
        return buf.toString();
    }

    public BaseAction handleRequest(BaseActionParams params) throws ServletException, IOException, DbException {
        RepositoryConfig cfg = getPathInfo().getRepository();
        Path lpath = getPathInfo().getLocalPath();
        Path fpath = getPathInfo().getFullPath();
        // the directory pages link the archive by its name after the directory's path
        if (!lpath.isRoot() && lpath.getName().equals(makeTarballFilename(fpath.getParent()) + ".zip")) {
            lpath = lpath.getParent();
            fpath = fpath.getParent();
        }
        RevisionCache rep = getRepositoryCache();
        // When any of the three checks fails, the answer is a 404 naming the full path; nothing
        // has been written yet, so the headers below can still be set.
        if (!cfg.getTarballConfig().isEnabled() || cfg.getTarballConfig().isExcluded(lpath) || !rep.isDir(lpath)) {
            send404("No tarball available for " + fpath);
            return null;
        }
        HttpServletResponse res = getResponse();
        res.setContentType("application/zip");
        res.setHeader("Content-Disposition", "attachment; filename=\"" + makeTarballFilename(fpath) + ".zip\"");
        ZipOutputStream zip = new ZipOutputStream(res.getOutputStream());
        addDir(zip, rep, cfg, lpath, lpath, makeTarballFilename(fpath));
        // finish writes the zip's closing directory without closing the response stream.
        zip.finish();
        return null;
    }

    private void addDir(ZipOutputStream zip, RevisionCache rep, RepositoryConfig cfg, Path top, Path dir, String prefix) throws IOException, DbException {
        for (Path file : rep.listFiles(dir)) {
            if (cfg.getTarballConfig().isExcluded(file)) continue;
            FileRevision rev = rep.getLatestFileRevision(file);
            // Files with no latest revision, or whose latest revision is dead, are left out.
            if (rev == null || rev.isDead()) continue;
            // Entries are named prefix, then the path relative to top, for example a-b/lib/x.c,
            // because top stays the requested directory all through the recursion.
            ZipEntry e = new ZipEntry(prefix + "/" + file.getRelativePath(top).getPath());
            e.setTime(rev.getDate());
            zip.putNextEntry(e);
            rep.getBinaryRevision(rev.getRevInfoKey(), zip);
            zip.closeEntry();
        }
        for (Path sub : rep.listDirs(dir)) {
            if (!cfg.getTarballConfig().isExcluded(sub)) addDir(zip, rep, cfg, top, sub, prefix);
        }
    }
}
