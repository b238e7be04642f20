/*
 * Lists users for the admin pages one page at a time. execute walks the usernames of one group or
 * of all users and keeps those whose email contains the email filter. It counts every match in
 * totalMatching and stores in displayUsers up to 30 matches, starting at match index pageStartRow,
 * each with its sys-admin flag. getNextPrevPages turns totalMatching and pageStartRow into links
 * to nearby pages. execute has to run before the page getters, because they read the counts it
 * fills in.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.evbevex.fisheye.user.FEUser;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.BaseAdminAction;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserAdminAction extends BaseAdminAction {

    private static final int MAX_PER_PAGE = 30;

    /**
     * One pager link: num is the 1-based page number and start is the row offset that the link
     * requests.
     */
    public static class Page {
        private final int num;
        private final int start;
        private final boolean current;

        public Page(int num, int start, boolean current) {
            this.num = num;
            this.start = start;
            this.current = current;
        }

        public boolean isCurrent() {
            return current;
        }

        public int getNum() {
            return num;
        }

        public int getStart() {
            return start;
        }
    }

    private static class UserData {
        private FEUser user;
        private boolean isAdmin;

        UserData(FEUser user, boolean isAdmin) {
            this.user = user;
            this.isAdmin = isAdmin;
        }

        public boolean isAdmin() {
            return isAdmin;
        }

        public FEUser getUser() {
            return user;
        }
    }

    /**
     * Fetched once when the action is constructed and used for every lookup in execute.
     */
    private final UserManager um = getUserManager();

    private List<UserData> displayUsers = new LinkedList<UserData>();
    private String filterGroup;

    private String filterEmail;

    private int totalMatching;
    private int totalUsers;

    private int pageStartRow;

    /**
     * Lists up to ten pages before the current one, plus following pages whose start row is below
     * both totalMatching and pageStartRow plus ten pages of rows. For example, pageStartRow 600
     * with 2000 matches gives start 300 and end 900, which is pages 11 to 30 with page 21 current.
     * pageStartRow 60 with 100 matches gives pages 1 to 4 with page 3 current.
     */
    public List<Page> getNextPrevPages() {
        final int maxPagesEitherSide = 10;
        int start = Math.max(0, pageStartRow - maxPagesEitherSide * MAX_PER_PAGE);
        int startPageNum = start / MAX_PER_PAGE + 1;
        int currentPageNum = pageStartRow / MAX_PER_PAGE + 1;
        int end = Math.min(totalMatching, pageStartRow + maxPagesEitherSide * MAX_PER_PAGE);
        LinkedList<Page> pages = new LinkedList<Page>();
        for (int row = start, num = startPageNum; row < end; row += MAX_PER_PAGE, num++) {
            pages.add(new Page(num, row, num == currentPageNum));
        }
        return pages;
    }

    public int getRowsPerPage() {
        return MAX_PER_PAGE;
    }

    /**
     * Exclusive end of the rows shown; with start 30 and 30 users shown it returns 60.
     */
    public int getPageEndRow() {
        return getPageStartRow() + displayUsers.size();
    }

    public int getPageStartRow() {
        return pageStartRow;
    }

    public void setPageStartRow(int pageStartRow) {
        this.pageStartRow = pageStartRow;
    }

    public int getTotalMatching() {
        return totalMatching;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public String getFilterGroup() {
        return filterGroup;
    }

    public void setFilterGroup(String filterGroup) {
        this.filterGroup = filterGroup;
    }

    public String getFilterEmail() {
        return filterEmail;
    }

    public void setFilterEmail(String filterEmail) {
        this.filterEmail = filterEmail;
    }

    public Map getAuthTypes() {
        return FEUser.AUTH_NAMES;
    }

    public String execute() throws Exception {

        totalUsers = um.getUserCount();
        List<String> usernames;
        if (!StringUtil.nullOrEmpty(filterGroup)) {
            usernames = um.getUsersInGroup(filterGroup);
        } else {
            usernames = um.getAllUsernames();
        }
        // Counts the usernames actually walked, so with a group filter it is the size of that
        // group.
        totalUsers = usernames.size();
        for (String uname : usernames) {
            FEUser user = um.getUser(uname);
            if (!matchesFilter(user)) continue;
            // At this point totalMatching is the 0-based index of this match. With pageStartRow
            // 30, the first 30 matches are skipped, the next 30 are kept, and the rest are only
            // counted. The admin check runs only for kept users.
            if (pageStartRow <= totalMatching && displayUsers.size() < MAX_PER_PAGE) {
                displayUsers.add(new UserData(user, um.hasSysAdminPrivileges(uname)));
            }
            totalMatching++;
        }
        return "success";
    }

    public boolean isNoUsersConfigured() {
        return totalUsers == 0;
    }

    public List<UserData> getDisplayUsers() {
        return displayUsers;
    }

    /**
     * A case-sensitive substring test; an empty filter passes every user, while a set filter
     * rejects users who have no email.
     */
    private boolean matchesFilter(FEUser user) {
        if (!StringUtil.nullOrEmpty(filterEmail)) {

            final String email = user.getEmail();
            if (email == null || email.indexOf(filterEmail) == -1) {
                return false;
            }
        }

        return true;
    }
}
