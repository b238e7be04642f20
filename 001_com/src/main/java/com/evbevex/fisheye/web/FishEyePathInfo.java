package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A container for URL based information
 */
public class FishEyePathInfo {

    public static final String COMMAND_PREFIX = "~";

    private final String repname;
    private final Path fullpath;
    private final Path localpath;
    private final CommandString commandString;
    private final boolean empty;
    private RepositoryHandle handle;
    private RepositoryEngine engine;

    /**
     * Parses command info from a FishEye path info of the form<br/>
     * <pre>
     *   ~command/repname/localpath
     *   repname/localpath
     *   repname
     * </pre>
     *
     * @param req is the http request
     */
    public FishEyePathInfo(HttpServletRequest req) {
        this(req.getPathInfo());
    }

    public FishEyePathInfo(String pi) {
        // A null path info gives an empty instance with no command and no repository.
        this(pi == null ? new Path() : new Path(pi).simplify());
    }

    public FishEyePathInfo(Path path) {
        if (path.numComponents() > 0) {
            // For "~browse/repo/a/b" the command string is built from "browse". The repository is
            // "repo" and the local path is "a/b".
            if (path.getComponent(0).startsWith(COMMAND_PREFIX)) {
                String cmdStr = path.getComponent(0);
                commandString = new CommandString(cmdStr.substring(COMMAND_PREFIX.length()));
                path = path.trimFirst();
            } else {
                commandString = null;
            }
        } else {
            commandString = null;
        }

        List allParts = Arrays.asList(path.getComponents());
        // This is true for an empty path and for a path that held only a command component.
        if (allParts.size() == 0) {
            fullpath = new Path();
            localpath = new Path();
            repname = null;
            empty = true;
        } else {
            // The full path keeps the first component as given. Only repname has the prefix
            // removed.
            repname = computeRepositoryName(path);
            fullpath = path;
            localpath = path.trimFirst();
            empty = false;
        }
    }

    private String computeRepositoryName(Path path) {
        String renName = path.getComponent(0);
        // for a component of the form "prefix:name" the repository name is the part after the first colon
        if (renName.contains(":")) {
            // "x:repo" gives "repo". Only the first colon splits, so "a:b:c" gives "b:c".
            int seperatorIndex = renName.indexOf(":");
            return renName.substring(seperatorIndex + 1);
        } else {
            return renName;
        }
    }


    public boolean isEmpty() {
        return empty;
    }

    public CommandString getCommandString() {
        return commandString;
    }

    /**
     * @return the command word, or null if the path has no command
     */
    public String getCommandWord() {
        return commandString == null ? null : commandString.getCommandWord();
    }

    public String getCommandParam(String key) {
        return commandString == null ? null : commandString.getCommandParam(key);
    }

    public RepositoryConfig getRepository() {
        // initEngine must run first, otherwise handle is still null.
        return handle.getCfg();
    }

    public RepositoryHandle getHandle() {
        return handle;
    }

    /**
     * @return The name of the repository
     */
    public String getRepname() {
        return repname;
    }

    public void initEngine(RepositoryHandle handle) throws RepositoryHandle.StateException {
        this.handle = handle;
        // If acquireEngine throws, the new handle is already stored but engine keeps its previous
        // value.
        this.engine = this.handle.acquireEngine();
    }

    public RepositoryEngine getEngine() {
        return engine;
    }

    /**
     * @return The path represented by this {@link FishEyePathInfo}, including the repository name
     *         but excluding the command part.
     */
    public Path getFullPath() {
        return fullpath;
    }

    public Path getLocalPath() {
        return localpath;
    }
}
