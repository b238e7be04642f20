/*
 * Shows and changes the current user's watch on a path. The wayback spec is taken from the path,
 * then replaced by the form's spec when that names a branch or author. For a logged-in user,
 * "watch=on" stores a watch with that spec and "watch=off" deletes it. The resulting watch, user
 * and profile are then loaded into the bean. Anonymous users get the page with loggedIn false and
 * no changes. In all cases the request is forwarded to watchcfg.jsp.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ConfigWatchActionParams;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The watch page of a path: whether the user watches it (with which wayback constraint); "watch=on"
 * with wbbr/wbauthor sets the watch, "watch=off" removes it.
 */
public class ConfigWatchAction extends BaseAction {

    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        ConfigWatchActionParams params = new ConfigWatchActionParams(baseParams);
        req.setAttribute("p", params);
        parseWaybackSpec();
        WaybackSpec wb = WaybackSpec.fromRequest(req);
        if (wb.getBranch() != null || wb.getAuthor() != null) mWB = wb;
        params.setWbSpec(mWB);
        Path lpath = getPathInfo().getLocalPath();
        params.setPath(lpath);
        params.setFpath(getPathInfo().getFullPath());
        UserLogin user = AppConfig.getsConfig().getUserManager().getCurrentUser(req);
        params.setLoggedIn(user != null);
        // Watches are kept per user name, so nothing can be read or changed without a login.
        if (user != null) {
            String repname = getPathInfo().getRepname();
            WatchManager wm = AppConfig.getsConfig().getWatchManager();
            String watch = req.getParameter("watch");
            if ("on".equals(watch)) {
                // The old watch is deleted before the new one is added, so turning a watch on
                // again replaces its spec.
                wm.deleteWatch(user.getUsername(), repname, lpath);
                wm.addWatch(user.getUsername(), repname, lpath, mWB);
            } else if ("off".equals(watch)) {
                wm.deleteWatch(user.getUsername(), repname, lpath);
            }
            // Read after any change, so the page shows the watch as it now stands.
            params.setCurrentWatch(wm.getWatch(user.getUsername(), repname, lpath));
            params.setUser(AppConfig.getsConfig().getUserManager().getUser(user.getUsername()));
            params.setUserProfile(AppConfig.getsConfig().getUserProfileManager().getProfile(user.getUsername()));
            // Only logged-in users get the wayback dropdowns, since only they can set a watch.
            setupWaybackDropdowns(params.getAvailableBranches(), params.getAvailableAuthors());
        }
        req.getRequestDispatcher("/WEB-INF/jsp/watchcfg.jsp").forward(req, getResponse());
        return null;
    }
}
