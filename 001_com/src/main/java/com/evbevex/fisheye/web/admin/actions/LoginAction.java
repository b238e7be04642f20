/*
 * Handles root administrator login with the configured admin password. doDefault sends users who
 * already have system admin rights to an admin page. execute checks that root admin is enabled and
 * that the password matches, then marks the session as logged in. getSuccessURL supplies the next
 * page, read from the session under LoginInterceptor's key.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.AdminConfig;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.admin.interceptors.LoginInterceptor;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.SessionMap;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionSupport;

import java.util.HashMap;
import java.util.Map;

public class LoginAction extends ActionSupport {

    private String password;
    private String successURL;

    public void setAdminPassword(String password) {
        this.password = password;
    }

    /**
     * Read from the session on the first call and kept in the field afterwards; it may be null if
     * nothing was stored.
     */
    public String getSuccessURL() {
        if (successURL == null) {
            final Map session = ActionContext.getContext().getSession();
            successURL = (String) session.get(LoginInterceptor.SUCCESS_URL_KEY);
        }
        return successURL;
    }

    /**
     * Admin is available when either root password login is enabled or system admin users are
     * configured.
     */
    public boolean isAdminEnabled() {
        return isRootAdminEnabled() || isUserAdminEnabled();
    }

    public boolean isRootAdminEnabled() {
        AdminConfig admin = getAdminConfig();
        return admin.isAdminEnabled();
    }

    public boolean isUserAdminEnabled() {
        AdminUserConfig auser = getAdminUserManager();
        return auser.areSysAdminsSet();
    }


    public String execute() throws Exception {
        AdminConfig admin = getAdminConfig();
        
        if (!admin.isAdminEnabled()) {
            addFieldError("adminPassword", "Root administration is disabled.");
            return INPUT;
        }

        if (!admin.verifyAdminPassword(password)) {
            addFieldError("adminPassword", "Password incorrect");
            return INPUT;
        } else {
            ActionContext ctx = ActionContext.getContext();
            Map session = ctx.getSession();
            // A new session id; the attributes move over.
            Map attrs = new HashMap(session);
            // Only a SessionMap is invalidated; other map types just keep their entries.
            if (session instanceof SessionMap) {
                ((SessionMap) session).invalidate();
            }
            // Restoring the copied attributes keeps entries such as the success URL across the new
            // session.
            session.putAll(attrs);
            // A fresh marker object is stored under SESSION_KEY to record the login.
            session.put(LoginInterceptor.SESSION_KEY, new Object());
            // Read after the restore, so the redirect target survives the invalidation.
            successURL = (String) session.get(LoginInterceptor.SUCCESS_URL_KEY);
            return SUCCESS;
        }
    }

    public String doDefault() throws Exception {
        UserManager userMgr = getUserManager();
        if (userMgr.hasSysAdminPrivileges(ServletActionContext.getRequest())) {
            return AppConfig.isCrucibleOnly() ? "adminCru" : "adminUser";
        } else {
            return SUCCESS;
        }
    }

    private AdminConfig getAdminConfig() {
        return AppConfig.getsConfig().getAdminConfig();
    }

    private UserManager getUserManager() {
        return AppConfig.getsConfig().getUserManager();
    }

    private AdminUserConfig getAdminUserManager() {
        return AppConfig.getsConfig().getAdminUserManager();
    }
}
