/*
 * Builds the rows of a group listing page: one GroupData per GroupInfo from getGroupInfos, created
 * once and kept in groupData. Each row works out its type label, member count and admin flag on
 * demand through the enclosing action's managers.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.GroupInfo;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.BaseAdminAction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GroupAdminAction extends BaseAdminAction {

    private List<GroupData> groupData;

    /**
     * Non-static so that its methods can reach getUserManager and getAdminUserManager of the
     * enclosing action.
     */
    public class GroupData {
        private final GroupInfo info;
        private Integer numUsers;

        public GroupData(GroupInfo info) {
            this.info = info;
        }

        public GroupInfo getInfo() {
            return info;
        }

        /**
         * A built-in group from an external source named "X" gives "built-in, X".
         */
        public String getTypes() {
            List<String> types = new ArrayList<String>();
            if (info.isBuiltin()) {
                types.add("built-in");
            }
            if (info.isFromExternalSource()) {
                types.add(info.getExternalSource());
            }
            return StringUtil.join(types, ", ");
        }

        /**
         * A null numUsers means not yet counted; if the lookup fails it is logged and 0 is cached,
         * so later calls return 0 without retrying.
         */
        public int getNumUsers() {
            if (numUsers == null) {
                try {
                    numUsers = getUserManager().getUsersInGroup(info.getName()).size();
                } catch (DbException e) {
                    Logs.APP_LOG.warn("problem counting users in group", e);
                    numUsers = 0;
                }
            }

            return numUsers;
        }

        /**
         * Not cached: each call asks the admin user manager again.
         */
        public boolean getAdmin() {
            return getAdminUserManager().isAdminGroup(info.getName());
        }
    }

    public List<GroupData> getGroupDataList() {
        if (groupData == null) {
            groupData = new LinkedList<GroupData>();

            for (GroupInfo info : getGroupInfos()) {
                GroupData g = new GroupData(info);
                groupData.add(g);
            }
        }
        return groupData;
    }

}
