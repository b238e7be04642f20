package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.AllowRules;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings a repository scanner reads: name, start revision, import mode, which paths belong
 * to the repository and whether content is indexed and diffs stored.
 */
public class RepositoryInfo {

    private String name;
    private AllowRules allowRules;
    private long startRev = 0;
    private String importMode = "none";
    private boolean contentIndexingEnabled = true;
    private boolean storeDiffs = true;
    private long commandTimeout;

    public long getCommandTimeout() {
        return commandTimeout;
    }

    public void setCommandTimeout(long commandTimeout) {
        this.commandTimeout = commandTimeout;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAllowRules(AllowRules allowRules) {
        this.allowRules = allowRules;
    }

    public long getStartRev() {
        return startRev;
    }

    public void setStartRev(long startRev) {
        this.startRev = startRev;
    }

    public String getImportMode() {
        return importMode;
    }

    public void setImportMode(String importMode) {
        this.importMode = importMode;
    }

    public boolean isContentIndexingEnabled() {
        return contentIndexingEnabled;
    }

    public void setContentIndexingEnabled(boolean contentIndexingEnabled) {
        this.contentIndexingEnabled = contentIndexingEnabled;
    }

    public boolean isStoreDiffs() {
        return storeDiffs;
    }

    public void setStoreDiffs(boolean storeDiffs) {
        this.storeDiffs = storeDiffs;
    }

    public String getRepositoryDescriptor() {
        return name;
    }

    public File getRepoTempDir() {
        File dir = new File(AppConfig.getTempDir(), "rep-" + name);
        dir.mkdirs();
        return dir;
    }

    /**
     * The repository-relative path of a server path, or null when it lies outside the repository.
     */
    public Path getLocalPath(String serverPath, long revtag) {
        return new Path(serverPath);
    }

    public boolean isPathInRepo(Path path) {
        return path != null && (allowRules == null || allowRules.isAllowed(path));
    }

    public boolean isPathInRepo(String serverPath, long revtag) {
        return isPathInRepo(getLocalPath(serverPath, revtag));
    }

    /**
     * The server path of a repository-relative path.
     */
    public String getServerPath(Path localPath, long revtag) {
        return localPath.getPath();
    }

    /**
     * @return the server paths of the directories the allow rules name, or null when every path is in
     */
    public List<String> getIncludedPaths() {
        if (allowRules == null || allowRules.getAllowDirs().isEmpty()) {
            return null;
        }
        List<String> paths = new ArrayList<String>();
        for (Path dir : allowRules.getAllowDirs()) {
            paths.add(getServerPath(dir, -1));
        }
        return paths;
    }
}
