/*
 * Prints how a Subversion repository's symbolic rules classify its directories. mainImpl parses
 * the configuration document directly, without taking the instance lock. It finds the named svn
 * repository, builds a matcher from its symbolic rules and lists the repository recursively at
 * HEAD. Each directory up to DEPTH path components deep is printed with the matcher's container id
 * and logical path, or with "(no rule)" when the id is empty.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.util.SvnLoader;

import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.NodeKind;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.SVNClient;
import org.apache.xmlbeans.XmlOptions;

/**
 * svnrules repname: prints, for the directories of an svn repository (three levels deep), the
 * trunk, branch or tag its symbolic rules make of them and their logical path.
 */
public class VerifySvnSymbolicRules extends BaseCommand {

    /**
     * Limit in path components: "trunk/a/b" has three and is printed, "trunk/a/b/c" has four and
     * is skipped.
     */
    private static final int DEPTH = 3;

    public static void main(String[] args) {
        int rc = mainImpl(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    public static int mainImpl(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: svnrules repname");
            return 1;
        }
        setupLogging(false);
        try {
            ConfigDocument.Config config = RootConfig.parseDocument(AppConfig.getConfigurationFile(), new XmlOptions()).getConfig();
            SvnRepType svn = null;
            for (RepositoryType rep : config.getRepositoryArray()) {
                // The loop does not break, so among several svn repositories with the same name
                // the last one is used.
                if (rep.getName().equals(args[0]) && rep.isSetSvn()) {
                    svn = rep.getSvn();
                }
            }
            if (svn == null) {
                System.err.println("No Subversion repository named " + args[0]);
                return 1;
            }
            SvnLogicalPathMatcher matcher = new SvnLogicalPathMatcher(svn.getSymbolic());
            SvnLoader.setup(config.getSvnConfig());
            String url = svn.getUrl();
            if (svn.getPath() != null && svn.getPath().length() > 0) {
                // Trailing slashes of the URL and leading slashes of the path are stripped and one
                // slash joins them, so "repos//" plus "/proj" gives "repos/proj".
                url = url.replaceAll("/+$", "") + "/" + svn.getPath().replaceAll("^/+", "");
            }
            // The list is recursive (true), so the whole tree is fetched and the depth filter
            // below is applied afterwards.
            DirEntry[] entries = new SVNClient().list(url, Revision.HEAD, true);
            for (DirEntry entry : entries) {
                Path path = new Path(entry.getPath());
                if (entry.getNodeKind() != NodeKind.dir || path.numComponents() > DEPTH) {
                    continue;
                }
                String container = matcher.getContainerId(path);
                // An empty container id means no rule matched, and no logical path is asked for.
                System.out.println(path + " -> " + (container.length() == 0 ? "(no rule)" : container + " " + matcher.getLogicalPath(path)));
            }
            return 0;
        } catch (ConfigException e) {
            System.err.println("Bad symbolic rules: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Could not verify the rules: " + e.getMessage());
            return 1;
        }
    }
}
