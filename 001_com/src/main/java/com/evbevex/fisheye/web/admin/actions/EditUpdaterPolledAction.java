/*
 * Edits the poll period of a repository's polling updater. doDefault loads any existing Subversion
 * or Perforce updater into the form without creating one. validate checks the submitted period,
 * and execute copies it into the repository's updater, creating the updater if needed, then saves
 * the config.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.PolledUpdaterType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.Interval;

public class EditUpdaterPolledAction extends BaseRepositoryAction {
    /**
     * Starts as an empty instance so form binding has a target; doDefault swaps in the stored
     * updater when one exists.
     */
    private PolledUpdaterType updater = PolledUpdaterType.Factory.newInstance();

    /**
     * Logs and rethrows a bad index, so callers can turn it into an error result.
     */
    public RepositoryType getRepository() throws IndexOutOfBoundsException {
        final ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
        try {
            return cfg.getRepositoryArray(getRep());
        } catch (IndexOutOfBoundsException e) {
            Logs.DEBUG_LOG.info("repository #" + getRep() + " does not exist:", e);
            throw e;
        }
    }

    public PolledUpdaterType getUpdater() {
        return updater;
    }

    /**
     * Only Subversion and Perforce repositories are handled, and any other kind gives null; with
     * createIfRequired, an updater element is added first when none is set.
     */
    public PolledUpdaterType getRepoUpdater(RepositoryType repository, boolean createIfRequired) {
        if (repository.isSetSvn()) {
            SvnRepType svn = repository.getSvn();
            if (!svn.isSetUpdater() && createIfRequired) {
                svn.addNewUpdater();
            }
            return svn.getUpdater();
        } else if (repository.isSetPerforce()) {
            P4RepType p4 = repository.getPerforce();
            if (!p4.isSetUpdater() && createIfRequired) {
                p4.addNewUpdater();
            }
            return p4.getUpdater();
        } else {
            return null;
        }
    }

    public String execute() throws Exception {
        try {
            final PolledUpdaterType repoUpdater = getRepoUpdater(getRepository(), true);
            // For other repository kinds nothing is saved, yet the result is still success.
            if (repoUpdater != null) {
                repoUpdater.setPollPeriod(updater.getPollPeriod());
                saveCfg();
            }
            return "success";
        } catch (IndexOutOfBoundsException e) {
            addActionError("Bad repository index " + getRep());
            return "error";
        }
    }

    public String doDefault() throws Exception {
        try {
            final PolledUpdaterType repoUpdater = getRepoUpdater(getRepository(), false);
            if (repoUpdater != null) {
                updater = repoUpdater;
            }
            return "success";
        } catch (IndexOutOfBoundsException e) {
            addActionError("Bad repository index " + getRep());
            return "error";
        }
    }

    public void validate() {
        if (hasErrors()) return;
        try {

            // The word "never", in any letter case and with surrounding spaces, skips parsing; any
            // other text must parse as an Interval, and a NumberFormatException from it becomes a
            // field error.
            if (!updater.getPollPeriod().trim().equalsIgnoreCase("never")) {
                new Interval(updater.getPollPeriod());
            }

        } catch (NumberFormatException ex) {
            addFieldError("updater.pollPeriod", "Invalid interval format. Use something like \"15 minutes\",\"15m\",\"2 hours\",\"2h\",\"1 day\",\"1d\"");
        }
    }

}
