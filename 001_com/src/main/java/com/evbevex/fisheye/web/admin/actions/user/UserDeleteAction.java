/*
 * Deletes users by name: execute removes the one user named by uname, deleteMultiple removes each
 * name in selectedUsers, and names with no matching user are skipped. Both return SUCCESS whether
 * or not anything was deleted.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.user.FEUser;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.xwork.ActionSupport;

import java.util.List;

public class UserDeleteAction extends ActionSupport {
    private String uname;
    private List<String> selectedUsers;

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public List<String> getSelectedUsers() {
        return selectedUsers;
    }

    public void setSelectedUsers(List<String> selectedUsers) {
        this.selectedUsers = selectedUsers;
    }

    public String execute() throws Exception {
        UserManager um = AppConfig.getsConfig().getUserManager();
        FEUser user = um.getUser(uname);
        if (user != null)
            um.deleteUser(user);

        return SUCCESS;
    }

    /**
     * If selectedUsers was never set it is null, and nothing is deleted.
     */
    public String deleteMultiple() throws Exception {
        UserManager um = AppConfig.getsConfig().getUserManager();
        if (selectedUsers != null) {
            for (String username : selectedUsers) {
                FEUser user = um.getUser(username);
                if (user != null)
                    um.deleteUser(user);
            }
        }

        return SUCCESS;
    }
}
