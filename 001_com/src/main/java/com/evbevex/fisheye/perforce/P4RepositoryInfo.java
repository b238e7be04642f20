/*
 * Holds the connection and mapping settings for one Perforce server and converts between depot
 * paths and repository-relative paths. The base path spec is normalised once in setBasePath and
 * then used both ways: getLocalPath strips it from depot paths and getServerPath puts it in front
 * of local ones. The username, password, unicode and encoding settings are read by the command
 * runner when it builds its p4 command lines.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RepositoryInfo;

public class P4RepositoryInfo extends RepositoryInfo {
    private String server;
    private int port;
    private String basePathSpec;
    private Path basePath;
    private String username;
    private String password;
    private boolean unicode;
    private boolean caseSensitive;
    private boolean skipLabels;
    /**
     * Starts at -1 until a value is set.
     */
    private int maxFilelogs = -1;
    private String encoding;

    public P4RepositoryInfo() {
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setBasePath(String p4PathSpec) {
        // A null or blank spec sets basePath to null.
        if (p4PathSpec==null || p4PathSpec.trim().length()==0) {
            this.basePath=null;
        } else {
            // Example: "//depot/proj/..." loses the trailing "..." and then the trailing "/" to
            // give the spec "//depot/proj", and dropping its first character gives the Path
            // "/depot/proj". Only one "..." and then one "/" are removed.
            basePathSpec = p4PathSpec.trim();
            if (basePathSpec.endsWith("...")) basePathSpec = basePathSpec.substring(0, basePathSpec.length()-"...".length());
            if (basePathSpec.endsWith("/")) basePathSpec = basePathSpec.substring(0, basePathSpec.length()-1);
            basePath = new Path(basePathSpec.substring(1));
        }
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive){
       this.caseSensitive=caseSensitive;
   }

    public int getMaxFilelogs() {
        return maxFilelogs;
    }

    public void setMaxFilelogs(int maxFilelogs) {
        this.maxFilelogs = maxFilelogs;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getBasePath() {
        return basePathSpec;
    }

    public boolean isUnicode() {
        return unicode;
    }

    public boolean isSkipLabels() {
        return skipLabels;
    }

    public void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }

    public void setSkipLabels(boolean skipLabels) {
        this.skipLabels = skipLabels;
    }

    public Path getLocalPath(String p4Path, long revtag) {
        // Dropping the first "/" of "//depot/proj/a.txt" gives "/depot/proj/a.txt", the same form
        // as basePath, which is then made relative to basePath using the case sensitivity flag.
        Path path = new Path(p4Path.substring(1));
        return path.getRelativePath(basePath, isCaseSensitive());
    }

    public String getRepositoryDescriptor() {
        // Example: server host, port 1666 and base "//depot/proj" give "host:1666//depot/proj".
        return getServer() + ":" + getPort() + getBasePath();
    }

    public String getServerPath(Path localPath, long fileRev) {
        String path;
        // The root maps to the base spec itself, and any other path is joined to it with "/", so
        // "a.txt" becomes "//depot/proj/a.txt".
        if (localPath.isRoot()) {
            path = basePathSpec;
        } else {
            path = basePathSpec + "/" + localPath.getPath();
        }
        return path;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }
}
