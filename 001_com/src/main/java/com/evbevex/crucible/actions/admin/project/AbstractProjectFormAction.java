/*
 * Supplies the choice lists that project admin forms show: active users as UserData, permission
 * scheme names, repository names and group names. Database errors from the user and group lookups
 * are rethrown unchecked with a short message.
 */
package com.evbevex.crucible.actions.admin.project;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.Utils;
import com.evbevex.crucible.actions.BaseAction;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractProjectFormAction extends BaseAction {

    public Set<UserData> getAllUsers() {
        try {
            return Utils.crucibleUsersToUserDataSet(getActiveUsers());
        } catch (DbException e) {
            throw new RuntimeException("Error getting list of active users", e);
        }
    }

    public Set<String> getAllPermissionSchemeNames() {
        // A set, so schemes sharing a name appear once; repository names below stay in a list in
        // source order, duplicates included.
        Set<String> names = new HashSet<String>();
        for (PermissionScheme pm : PermissionManager.getPermissionSchemes()) {
            names.add(pm.getName());
        }
        return names;
    }

    public Collection<String> getAllRepositoryNames() {
        List<String> repoData = new ArrayList<String>();
        for (Source s : getRepositories()) {
            repoData.add(s.getName());
        }
        return repoData;
    }

    public Collection<String> getAllGroups() {
        try {
            // Group names are the keys of the user manager's group info map.
            return AppConfig.getsConfig().getUserManager().getGroupInfos().keySet();
        } catch (DbException e) {
            throw new RuntimeException("Error getting groups", e);
        }
    }
}
