/*
 * Serves the remote API from one servlet. GET and POST are handled alike, and the servlet path
 * chooses either an XML-RPC or a REST handler; that handler parses the command, reads parameters
 * and writes the response. run works in stages: login and fisheyeVersion need no user. Next the
 * caller is resolved and the anonymous-access rule applied, and logout and listRepositories are
 * answered. Every other command first needs a repository the caller may access. Any exception from
 * a command is logged at debug level and sent to the client as an error message.
 */
package com.evbevex.fisheye.api;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.user.LoginCookie;
import com.evbevex.fisheye.user.UserLogin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The remote API over the repositories, served at /api/rest/COMMAND (parameters by name) and
 * /api/xmlrpc (XML-RPC methodCall, parameters by position). Calls: login(username, password),
 * logout(auth), fisheyeVersion(), listRepositories(auth), listPaths(auth, rep, path),
 * getRevision(auth, rep, path, rev), listPathHistory(auth, rep, path), getChangeset(auth, rep, csid),
 * query(auth, rep, query), listTagsForRevision(auth, rep, path, rev),
 * listChangesets(auth, rep, path, start, end, maxReturn) (newest first), getChangesetBounds(auth, rep, path).
 */
public class ApiImplementation extends HttpServlet {
    /**
     * Upper limit on the changeset ids listChangesets returns; a larger or missing maxReturn is
     * brought down to this value.
     */
    private static final int MAX_RETURN = 3000;

    public static void logApiException(Exception e) {
        Logs.APP_LOG.debug("API error", e);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only servlet paths ending in "xmlrpc" get the XML-RPC handler; any other path is treated
        // as REST.
        BaseApiHandler h = req.getServletPath().endsWith("xmlrpc") ? new XmlRpcApiHandler() : new RestApiHandler();
        h.setup(req, resp);
        String command = h.parseCommand();
        // With no parsed command, nothing further is done here.
        if (command == null) return;
        try {
            run(h, command);
        } catch (Exception e) {
            logApiException(e);
            // An exception without a message falls back to toString, so the error always carries
            // some text.
            h.sendError(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    void run(BaseApiHandler h, String command) throws Exception {
        if ("login".equals(command)) {
            // Each getStringParam call names both a position and a parameter name, so one lookup
            // serves both handlers: here username is parameter 0 and password parameter 1.
            LoginCookie c = h.getContext().login(h.getStringParam(0, "username"), h.getStringParam(1, "password"));
            // A null cookie means the credentials were not accepted.
            if (c == null) {
                h.sendError("login failed");
                return;
            }
            h.startResponse();
            // The cookie value is returned as plain text for the client to send back as the auth
            // parameter.
            h.writeTextValue(c.getValue());
            h.endResponse();
            return;
        }
        if ("fisheyeVersion".equals(command)) {
            h.startResponse();
            h.writeTextValue(FisheyeVersionInfo.RELEASE_NUM);
            h.endResponse();
            return;
        }
        // The user comes from the auth parameter when it is given, otherwise from the handler's
        // context; either way it may be null.
        UserLogin user = getUser(h);
        // Without anonymous access every later command needs a user; with it, user may stay null,
        // and canAccess then decides access repository by repository.
        if (!AppConfig.getsConfig().getConfig().getSecurity().getAllowAnon() && user == null) {
            h.sendError("authentication required");
            return;
        }
        if ("logout".equals(command)) {
            // Logging out with no user still answers true.
            if (user != null) h.getContext().logout(user);
            h.startResponse();
            h.writeBooleanValue(true);
            h.endResponse();
            return;
        }
        if ("listRepositories".equals(command)) {
            h.startResponse();
            h.openArray();
            for (RepositoryHandle rh : AppConfig.getsConfig().getRepositoryManager().getHandles()) {
                // Repositories the caller may not access are left out of the list without any
                // error.
                if (canAccess(user, rh)) {
                    h.openArrayValue();
                    h.writeTextValue(rh.getName());
                    h.closeArrayValue();
                }
            }
            h.closeArray();
            h.endResponse();
            return;
        }
        // For every remaining command the repository name is parameter 1; an unknown name and an
        // inaccessible repository get the same message.
        RepositoryHandle rh = AppConfig.getsConfig().getRepositoryManager().getRepository(h.getStringParam(1, "rep"));
        if (rh == null || !canAccess(user, rh)) {
            h.sendError("no such repository: " + h.getStringParam(1, "rep"));
            return;
        }
        RevisionCache cache = rh.acquireEngine().getRevisionCache();
        if ("listPaths".equals(command)) {
            // A missing path becomes "", which Path turns into the root, so listPaths then lists
            // the top level.
            Path path = new Path(nonNull(h.getStringParam(2, "path")));
            h.startResponse();
            h.openArray();
            // Directories are written before files, each as a pathinfo struct.
            for (Path p : cache.listDirs(path)) writePathInfo(h, p, true);
            for (Path p : cache.listFiles(path)) writePathInfo(h, p, false);
            h.closeArray();
            h.endResponse();
        } else if ("getRevision".equals(command) || "listPathHistory".equals(command)) {
            Path path = new Path(nonNull(h.getStringParam(2, "path")));
            // A null history means there is no file at this path.
            FileHistory hist = cache.getFileHistory(path);
            if (hist == null) {
                h.sendError("no such path: " + path);
                return;
            }
            if ("getRevision".equals(command)) {
                FileRevision rev = hist.getRevision(h.getStringParam(3, "rev"));
                if (rev == null) {
                    h.sendError("no such revision: " + h.getStringParam(3, "rev"));
                    return;
                }
                h.startResponse();
                writeRevision(h, rev);
                h.endResponse();
            } else {
                h.startResponse();
                h.openArray();
                for (FileRevision rev : hist.getRevisionsSorted()) {
                    h.openArrayValue();
                    writeRevision(h, rev);
                    h.closeArrayValue();
                }
                h.closeArray();
                h.endResponse();
            }
        } else if ("getChangeset".equals(command)) {
            // The changeset id is parameter 2 here, where the other repository commands take a
            // path.
            ChangeSet cs = cache.getChangeSet(h.getStringParam(2, "csid"));
            if (cs == null) {
                h.sendError("no such changeset: " + h.getStringParam(2, "csid"));
                return;
            }
            h.startResponse();
            // Here attributes are written between openStruct0 and openStruct1 and members after
            // it, and closeStruct ends the struct. The revisionkey entries, which have only
            // attributes, are closed with closeStruct0.
            h.openStruct0("changeset");
            h.writeTextAttribute("csid", cs.getId());
            h.writeTextAttribute("author", nonNull(cs.getAuthor()));
            h.writeDateAttribute("date", cs.getDate());
            h.openStruct1();
            h.writeTextMember("log", nonNull(cs.getComment()));
            h.openArrayMember("revisions");
            for (Iterator<FileRevision> i = cs.getRevisionInfos(); i.hasNext();) {
                FileRevision rev = i.next();
                h.openArrayValue();
                h.openStruct0("revisionkey");
                h.writeTextAttribute("path", rev.getPath().getPath());
                h.writeTextAttribute("rev", rev.getRevision());
                h.closeStruct0("revisionkey");
                h.closeArrayValue();
            }
            h.closeArrayMember("revisions");
            h.closeStruct("changeset");
            h.endResponse();
        } else if ("listTagsForRevision".equals(command)) {
            Path path = new Path(nonNull(h.getStringParam(2, "path")));
            FileHistory hist = cache.getFileHistory(path);
            // A missing path and a missing revision end in the same error.
            FileRevision rev = hist == null ? null : hist.getRevision(h.getStringParam(3, "rev"));
            if (rev == null) {
                h.sendError("no such revision: " + path + " " + h.getStringParam(3, "rev"));
                return;
            }
            h.startResponse();
            h.openArray();
            for (String tag : rev.getTags()) {
                h.openArrayValue();
                h.writeTextValue(tag);
                h.closeArrayValue();
            }
            h.closeArray();
            h.endResponse();
        } else if ("listChangesets".equals(command) || "getChangesetBounds".equals(command)) {
            Path path = new Path(nonNull(h.getStringParam(2, "path")));
            RecentChangesParams params = new RecentChangesParams();
            // A directory path is searched as it is; a file path searches its parent directory
            // limited to that file; any other path is an error.
            if (cache.isDir(path)) {
                params.setPath(path);
            } else if (cache.isFile(path)) {
                params.setPath(path.getParent());
                params.setFile(path);
            } else {
                h.sendError("no such path: " + path);
                return;
            }
            if ("getChangesetBounds".equals(command)) {
                // The bounds come from two one-result searches: the default search direction gives
                // the newest changeset, stored as last, and direction 1 gives the oldest, stored
                // as first.
                params.setMaxReturn(1);
                List<String> last = cache.findRecentChangeSetIds(params);
                params.setSearchDirection(1);
                List<String> first = cache.findRecentChangeSetIds(params);
                // An empty result from either search means the path has no changesets.
                if (first.isEmpty() || last.isEmpty()) {
                    h.sendError("no changesets in path: " + path);
                    return;
                }
                h.startResponse();
                h.openStruct0("changesetBounds");
                h.writeTextAttribute("first", first.get(0));
                h.writeTextAttribute("last", last.get(0));
                h.closeStruct0("changesetBounds");
                h.endResponse();
                return;
            }
            // Parameters 3 to 5 are optional; any problems the handler records in getErrors stop
            // the call before a response is started.
            Long start = h.getDateParam(3, "start");
            Long end = h.getDateParam(4, "end");
            Long max = h.getLongParam(5, "maxReturn");
            if (!h.getErrors().isEmpty()) {
                h.sendError(h.getErrors().toString());
                return;
            }
            if (start != null) params.setMinDate(start);
            if (end != null) params.setMaxDate(end);
            // The minimum is taken in long before the int cast. For example, maxReturn 500 stays
            // 500, while 10000 or a missing value becomes 3000.
            params.setMaxReturn((int) Math.min(MAX_RETURN, max == null ? MAX_RETURN : max));
            h.startResponse();
            h.openStruct0("changesets");
            // The limit actually applied is returned alongside the ids.
            h.writeIntAttribute("maxReturn", params.getMaxReturn());
            h.openStruct1();
            h.writeTextArrayMember("csids", cache.findRecentChangeSetIds(params).toArray(new String[0]));
            h.closeStruct("changesets");
            h.endResponse();
        } else if ("query".equals(command)) {
            List<String> errors = new ArrayList<String>();
            // Parse problems are collected in errors, and a null query means parsing failed.
            FishQuery q = FishQuery.parse(nonNull(h.getStringParam(2, "query")), errors);
            if (q == null) {
                h.sendError("query error: " + errors);
                return;
            }
            SearchResults results = rh.acquireEngine().getSearchManager().runQuery(q, true);
            h.startResponse();
            h.openArray();
            // Iteration starts at the first result and writes every matching revision.
            for (SearchResults.RevisionResultsIterator i = results.iterateRevisions(0); i.hasNext();) {
                h.openArrayValue();
                writeRevision(h, i.nextItem());
                h.closeArrayValue();
            }
            h.closeArray();
            h.endResponse();
        } else {
            h.sendError("unknown command " + command);
        }
    }

    private static UserLogin getUser(BaseApiHandler h) throws Exception {
        String auth = h.getStringParam(0, "auth");
        // An empty auth string counts as no auth, and the context user is used instead.
        if (auth != null && auth.length() > 0) {
            return h.getContext().checkAuth(auth);
        }
        return h.getContext().getUser();
    }

    private static boolean canAccess(UserLogin user, RepositoryHandle rh) {
        // user may be null here for anonymous callers; the user manager makes the decision.
        return AppConfig.getsConfig().getUserManager().hasPermissionToAccess(user, rh);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static void writePathInfo(BaseApiHandler h, Path p, boolean dir) throws IOException {
        h.openArrayValue();
        h.openStruct0("pathinfo");
        h.writeTextAttribute("name", p.getName());
        h.writeBooleanAttribute("isFile", !dir);
        h.writeBooleanAttribute("isDir", dir);
        h.closeStruct0("pathinfo");
        h.closeArrayValue();
    }

    private static void writeRevision(BaseApiHandler h, FileRevision rev) throws IOException {
        h.openStruct0("revision");
        h.writeTextAttribute("path", rev.getPath().getPath());
        h.writeTextAttribute("rev", rev.getRevision());
        h.writeTextAttribute("author", nonNull(rev.getAuthor()));
        h.writeDateAttribute("date", rev.getDate());
        // A dead revision is reported as dead even if it is also added; anything neither dead nor
        // added is reported as changed.
        h.writeTextAttribute("state", rev.isDead() ? "dead" : rev.isAdded() ? "added" : "changed");
        h.writeIntAttribute("totalLines", rev.getLineCount());
        h.writeIntAttribute("linesAdded", rev.getLinesAdded());
        h.writeIntAttribute("linesRemoved", rev.getLinesRemoved());
        // Null strings become "" here and in the author and log fields, so those fields are always
        // written.
        h.writeTextAttribute("csid", nonNull(rev.getChangeSetId()));
        h.openStruct1();
        h.writeTextMember("log", nonNull(rev.getComment()));
        h.closeStruct("revision");
    }
}
