/*
 * Gives admin actions the configured user managers and the list of groups and group names.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.user.GroupInfo;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.xwork.ActionSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * An admin action on users and groups.
 */
public class BaseAdminAction extends ActionSupport {
    protected UserManager getUserManager() {
        return AppConfig.getsConfig().getUserManager();
    }

    protected AdminUserConfig getAdminUserManager() {
        return AppConfig.getsConfig().getAdminUserManager();
    }

    /**
     * @return the groups, or none when the user store cannot be read (logged)
     */
    protected List<GroupInfo> getGroupInfos() {
        try {
            // Copies the groups into a new list, so callers may change it without touching the
            // manager's map.
            return new ArrayList<GroupInfo>(getUserManager().getGroupInfos().values());
        } catch (DbException e) {
            // A read failure is logged and shown as no groups, so admin pages still render.
            Logs.APP_LOG.warn("could not read groups", e);
            return new ArrayList<GroupInfo>();
        }
    }

    protected List<String> getGroupNames() {
        List<String> names = new ArrayList<String>();
        // Names come in the order getGroupInfos returns the groups, and the list is empty when
        // that read fails.
        for (GroupInfo info : getGroupInfos()) {
            names.add(info.getName());
        }
        return names;
    }
}
