package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryInfo;

import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.Revision;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

/**
 * An svn repository as the scanner sees it: the repository root URL and the base path inside it
 * that this repository shows. Server paths are repository-root paths (as in log messages), local
 * (physical) paths are relative to the base path.
 */
public class SvnRepositoryInfo extends RepositoryInfo {
    private String rootUrl;
    private final String basePath;
    private final SvnLogicalPathMatcher pathMatcher;
    private final boolean caseSensitive;
    private final boolean followBaseHistory;
    private final long commandTimeout;

    public SvnRepositoryInfo(String url, String path, SvnLogicalPathMatcher pathMatcher, boolean caseSensitive, boolean followBaseHistory, long commandTimeout) {
        this.rootUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.basePath = new Path(path == null ? "" : path).getPath();
        this.pathMatcher = pathMatcher;
        this.caseSensitive = caseSensitive;
        this.followBaseHistory = followBaseHistory;
        this.commandTimeout = commandTimeout;
    }

    /**
     * The configured URL may point below the repository root; the root is asked from the server
     * and the rest of the URL becomes part of the base path.
     */
    public void fillInRepositoryBasePathHistory(SvnThrottledClient client) {
        String url = getRepositoryRoot(-1);
        try {
            Info2[] info = client.info2(url, Revision.HEAD, Revision.HEAD, false);
            if (info.length > 0 && info[0].getReposRootUrl() != null && url.startsWith(info[0].getReposRootUrl())) {
                rootUrl = info[0].getReposRootUrl();
                basePathOverride = new Path(SVNEncodingUtil.uriDecode(url.substring(rootUrl.length()))).getPath();
            }
        } catch (RepositoryClientException e) {
            Logs.APP_LOG.warn("Unable to read the repository root of " + url, e);
        }
    }

    private String basePathOverride;
    private String charset;

    /**
     * The configured charset of the repository's text files, null for the platform's.
     */
    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public long getCommandTimeout() {
        return commandTimeout;
    }

    public boolean isFollowBaseHistory() {
        return followBaseHistory;
    }

    public SvnLogicalPathMatcher getPathMatcher() {
        return pathMatcher;
    }

    public String getRepositoryBase(long revision) {
        String base = basePathOverride != null ? basePathOverride : basePath;
        return "/" + base;
    }

    public String getRepositoryRoot(long revision) {
        String base = basePathOverride != null ? basePathOverride : basePath;
        return base.length() == 0 ? rootUrl : rootUrl + "/" + SvnPathEncoder.encode(base);
    }

    public String getServerPath(Path physicalPath, long revision) {
        return new Path(new Path(getRepositoryBase(revision)), physicalPath.getPath()).getPath();
    }

    public String getPathURL(Path physicalPath, long revision) {
        String serverPath = getServerPath(physicalPath, revision);
        return serverPath.length() == 0 ? rootUrl : rootUrl + "/" + SvnPathEncoder.encode(serverPath);
    }

    public Path getLocalPath(String serverPath, long revision) {
        if (serverPath == null) {
            return null;
        }
        return new Path(serverPath).getRelativePath(new Path(getRepositoryBase(revision)), caseSensitive);
    }

    public boolean isPathInRepo(Path path) {
        return path != null && !path.isAbove() && super.isPathInRepo(path);
    }

    public boolean isPathInRepo(Path path, long revision) {
        return isPathInRepo(path);
    }

    public String getRepositoryDescriptor() {
        return getRepositoryRoot(-1);
    }

    /** Escapes the characters a path may not carry in an svn URL. */
    private static class SvnPathEncoder {
        static String encode(String path) {
            StringBuilder sb = new StringBuilder();
            for (byte b : path.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                int c = b & 0xff;
                if (c > 0x20 && c < 0x7f && c != '%' && c != '#' && c != '?') {
                    sb.append((char) c);
                } else {
                    sb.append('%').append(String.format("%02X", c));
                }
            }
            return sb.toString();
        }
    }
}
