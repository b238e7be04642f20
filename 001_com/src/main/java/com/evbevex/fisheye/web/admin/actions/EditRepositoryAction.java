/*
 * Applies an admin form's edits to one configured repository, picked by the index rep, and decides
 * whether the change needs a restart or a reindex. execute looks up the repository and copies it
 * when testSymbolic is set. It updates the shared fields, then passes control to updateCVS,
 * updateSVN or updateP4 depending on which repository kind is set. Each of those first compares
 * old and new values to raise askrestart or askreidx, then overwrites the stored values. doDefault
 * fills the form from the stored repository, and validate runs the checks for that kind after the
 * base checks.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.config1.UserPassAuthType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.util.StringUtil;

public class EditRepositoryAction extends BaseEditRepositoryAction {
    /**
     * Set when an edit changes something the index depends on; the result view reads it through
     * isAskreidx.
     */
    private boolean askreidx = false;
    /**
     * Set when a connection setting changes, so the view can offer a restart.
     */
    private boolean askrestart = false;
    /**
     * Any non-null value makes execute return "verify" instead of "success" after saving.
     */
    private String verify = null;

    public boolean isAskreidx() {
        return askreidx;
    }

    public boolean isAskrestart() {
        return askrestart;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }

    public String execute() throws Exception {


        final ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
        try {
            // An index outside the configured list throws IndexOutOfBoundsException, which is
            // caught below and turned into an error result.
            RepositoryType editing = cfg.getRepositoryArray(rep);

            // if we are testing use a copy.
            if (testSymbolic != null) {
                // The test path returns before saveConfig, so working on a copy leaves the live
                // config unchanged.
                editing = (RepositoryType) cfg.getRepositoryArray(rep).copy();
            }

            editing.setDescription(repository.getDescription());

            // An unset storeDiff is given true first, so the comparison below treats a missing
            // value as true: with an unset stored value and false on the form, true != false
            // raises askreidx.
            if (!editing.isSetStoreDiff()) {
                editing.setStoreDiff(true);
            }
            askreidx = false;  // NB: important for sticky ness across actions
            if (!editing.isSetStoreDiff()) {
                askreidx = askreidx || repository.getStoreDiff();
            } else {
                askreidx = askreidx || ((editing.getStoreDiff() != repository.getStoreDiff()));
            }
            // The form's value is written over the stored one only after the comparison, which
            // needs the old value.
            editing.setStoreDiff(repository.getStoreDiff());

            // A repository with none of these three kinds set gets only its description and
            // storeDiff changed.
            if (editing.isSetCvs()) {
                updateCVS(editing);
            } else if (editing.isSetSvn()) {
                updateSVN(editing);
            } else if (editing.isSetPerforce()) {
                updateP4(editing);
            }

            // Test mode runs the symbolic check on the copy and returns to the form without
            // saving.
            if (testSymbolic != null) {
                testSymbolic(editing);
                return "input";
            }
            // Saves the whole config, including the edits made in place on the repository object.
            AppConfig.getsConfig().saveConfig();
        } catch (IndexOutOfBoundsException e) {
            Logs.APP_LOG.info("admin error: ", e);
            addActionError("Bad repository index " + rep);
            return "error";
        }
        
        return verify != null ? "verify" : "success";
    }

    /**
     * Copies the form's Perforce settings onto the stored ones; the restart and reindex check runs
     * first because it needs the old values.
     */
    private void updateP4(RepositoryType editing) {
        final P4RepType p4Editing = editing.getPerforce();
        checkForAndSetP4Restart(p4Editing);

        p4Editing.setServer(p4.getServer());
        p4Editing.setPath(p4.getPath());
        // Optional fields follow one pattern: a value set on the form replaces the stored one, and
        // a value absent from the form removes the stored one, so clearing a field in the form
        // clears it in the config.
        if (p4.isSetPort()) {
            p4Editing.setPort(p4.getPort());
        } else if (p4Editing.isSetPort()) {
            p4Editing.unsetPort();
        }
        if (p4.isSetBlocksize()) {
            p4Editing.setBlocksize(p4.getBlocksize());
        } else if (p4Editing.isSetBlocksize()) {
            p4Editing.unsetBlocksize();
        }
        if (p4.isSetFileloglimit()) {
            p4Editing.setFileloglimit(p4.getFileloglimit());
        } else if (p4Editing.isSetFileloglimit()) {
            p4Editing.unsetFileloglimit();
        }

        if (p4.isSetCharset()) {
            p4Editing.setCharset(p4.getCharset());
        } else if (p4Editing.isSetCharset()) {
            p4Editing.unsetCharset();
        }

        if (p4.isSetAuth()) {
            p4Editing.setAuth(p4.getAuth());
        } else if (p4Editing.isSetAuth()) {
            p4Editing.unsetAuth();
        }

        if (p4.isSetCps()) {
            p4Editing.setCps(p4.getCps());
        } else if (p4Editing.isSetCps()) {
            p4Editing.unsetCps();
        }

        if (p4.isSetCommandTimeout()) {
            p4Editing.setCommandTimeout(p4.getCommandTimeout());
        } else if (p4Editing.isSetCommandTimeout()){
            p4Editing.unsetCommandTimeout();
        }

        // The start revision is removed when the form has none, and replaced only when the form
        // both has a value and marks it set; otherwise the stored one stays.
        if (p4.getStartRev() == null && p4Editing.isSetStartRev()) {
            p4Editing.unsetStartRev();
        } else if (p4.getStartRev() != null && p4.isSetStartRev()) {
             p4Editing.setStartRev(p4.getStartRev());
        }

        // These four are copied unconditionally, so the form's value always wins.
        p4Editing.setInitialImport(p4.getInitialImport());
        p4Editing.setUnicode(p4.getUnicode());
        p4Editing.setSkipLabels(p4.getSkipLabels());
        p4Editing.setCasesensitive(p4.getCasesensitive());
    }

    /**
     * Applies the same set-or-unset copying as updateP4 to the Subversion settings, after
     * checkForAndSetSVNRestart has compared old and new values.
     */
    private void updateSVN(RepositoryType editing) {

        checkForAndSetSVNRestart(editing.getSvn());

        // don't set the name, it cannot be changed
        editing.getSvn().setUrl(svn.getUrl());
        editing.getSvn().setPath(svn.getPath());

        if (svn.isSetBlocksize()) {
            editing.getSvn().setBlocksize(svn.getBlocksize());
        } else if (editing.getSvn().isSetBlocksize()) {
            editing.getSvn().unsetBlocksize();
        }

        if (svn.isSetCharset()) {
            editing.getSvn().setCharset(svn.getCharset());
        } else if (editing.getSvn().isSetCharset()) {
            editing.getSvn().unsetCharset();
        }

        // A null or empty access string counts as absent, so a blank field removes the stored
        // access setting.
        if (nullOrEmpty(svn.getAccess()) && editing.getSvn().isSetAccess()) {
            editing.getSvn().unsetAccess();
        } else if (!nullOrEmpty(svn.getAccess()) && svn.isSetAccess()) {
            editing.getSvn().setAccess(svn.getAccess());
        }
        if (svn.getStartRev() == null && editing.getSvn().isSetStartRev()) {
            editing.getSvn().unsetStartRev();
        } else if (svn.getStartRev() != null && svn.isSetStartRev()) {
            editing.getSvn().setStartRev(svn.getStartRev());
        }


        if (svn.isSetInitialImport()) {
            editing.getSvn().setInitialImport(svn.getInitialImport());
        } else if (editing.getSvn().isSetInitialImport()) {
            editing.getSvn().unsetInitialImport();
        }

        if (svn.isSetAuth()) {
            editing.getSvn().setAuth(svn.getAuth());
        } else if (editing.getSvn().isSetAuth()) {
            editing.getSvn().unsetAuth();
        }

        if (svn.isSetCps()) {
            editing.getSvn().setCps(svn.getCps());
        } else if (editing.getSvn().isSetCps()) {
            editing.getSvn().unsetCps();
        }


        if (svn.isSetCommandTimeout()) {
            editing.getSvn().setCommandTimeout(svn.getCommandTimeout());
        } else if (editing.getSvn().isSetCommandTimeout()) {
            editing.getSvn().unsetCommandTimeout();
        }
        // The symbolic settings are rebuilt from the svnSymbolic form helper and replace the
        // stored ones whole.
        editing.getSvn().setSymbolic(svnSymbolic.toXmlBean());
    }

    /**
     * For CVS only the directory and charset are edited; a changed directory asks for a restart,
     * but a charset change alone does not.
     */
    private void updateCVS(RepositoryType editing) {
        // don't do anthing about the name, its immutable

        if (!StringUtil.equal(editing.getCvs().getDir(), cvs.getDir())) {
            askrestart = true;
        }

        editing.getCvs().setDir(cvs.getDir());
        if (cvs.isSetCharset()) {
            editing.getCvs().setCharset(cvs.getCharset());
        } else if (editing.getCvs().isSetCharset()) {
            editing.getCvs().unsetCharset();
        }
    }


    /**
     * Raises askrestart for connection changes and askreidx for changes to what gets indexed; it
     * only ever sets these flags and never clears them.
     */
    private void checkForAndSetSVNRestart(SvnRepType current) {

        // A missing stored timeout becomes an empty string before the comparison below; this
        // writes into the stored settings object itself.
        if (current.getCommandTimeout() == null) {
            current.setCommandTimeout("");
        }

        // A difference in any one of these nine settings is enough to ask for a restart.
        if ((current.getCps() != svn.getCps())
                || !StringUtil.equal(current.getPath(), svn.getPath())
                || !StringUtil.equal(current.getUrl(), svn.getUrl())
                || (!numbersEqual(current.getBlocksize(), svn.getBlocksize()))
                || !StringUtil.equal(current.getCharset(), svn.getCharset())
                || !StringUtil.equal(current.getAccess(), svn.getAccess())
                || (!StringUtil.equal(current.getCommandTimeout(), svn.getCommandTimeout()))
                || !numbersEqual(current.getStartRev(), svn.getStartRev())
                || !authsEqual(current.getAuth(), svn.getAuth())) {
            askrestart = true;
        }

        // If either side fails to build a matcher with a ConfigException, askreidx is set rather
        // than treating the settings as unchanged.
        try {
            // this is a simple but slow way to compare them.
            SvnLogicalPathMatcher currentMatcher = new SvnLogicalPathMatcher(current.getSymbolic());
            // Both sides become matchers compared with equals, so settings that build equal
            // matchers count as unchanged.
            SvnLogicalPathMatcher newMatcher = new SvnLogicalPathMatcher(svnSymbolic.toXmlBean());
            askreidx = askreidx || !currentMatcher.equals(newMatcher);
        }
        catch (ConfigException e) {
            // we won't assume.
            askreidx = true;
        }


        // "none" is treated like no value: a real new value asks for a reindex when it differs,
        // while a null or "none" new value asks only if the stored one was real; for example, null
        // changing to "none" does not raise it.
        if (svn.getInitialImport() != null && !svn.getInitialImport().equals("none")) {
            askreidx = askreidx || !StringUtil.equal(current.getInitialImport(), svn.getInitialImport());
        } else {
           askreidx = askreidx || (current.getInitialImport() != null && !current.getInitialImport().equals("none"));
        }



    }

    /**
     * The Perforce form of the SVN check: connection differences raise askrestart, while changes
     * to unicode, case sensitivity or start revision, or turning initial import on together with a
     * start revision, raise askreidx.
     */
    private void checkForAndSetP4Restart(P4RepType current) {

        if ((current.getCps() != p4.getCps())
                || (!numbersEqual(current.getPort(), p4.getPort()))
                || !StringUtil.equal(current.getPath(), p4.getPath())
                || !StringUtil.equal(current.getServer(), p4.getServer())
                || (!numbersEqual(current.getBlocksize(), p4.getBlocksize()))
                || (!numbersEqual(current.getFileloglimit(), p4.getFileloglimit()))
                || !StringUtil.equal(current.getCharset(), p4.getCharset())
                || !StringUtil.equal(current.getCommandTimeout(), p4.getCommandTimeout())
                || !authsEqual(current.getAuth(), p4.getAuth())
        ) {
            askrestart = true;
        }

        if (current.getUnicode() != p4.getUnicode()) {
            askreidx = true;
        }
        if (current.getCasesensitive() != p4.getCasesensitive()) {
            askreidx = true;
        }

        // A reindex is asked for only when initial import goes from off to on and the form also
        // sets a start revision.
        if (!current.getInitialImport() && p4.getInitialImport() && p4.isSetStartRev()) {
            askreidx = true;
        }

        // Only a stored start revision is compared; if none was stored, adding one does not by
        // itself ask for a reindex.
        if (current.isSetStartRev() && !current.getStartRev().equals(p4.getStartRev())) {
            askreidx = true;
        }
    }

    /**
     * The same object, or two absent entries, are equal; one absent entry makes them unequal;
     * otherwise username and password are compared.
     */
    private boolean authsEqual(UserPassAuthType auth1,UserPassAuthType auth2) {
        if (auth1==auth2) return true;
        if (auth1==null || auth2==null) return false;
        return StringUtil.equal(auth1.getUsername(), auth2.getUsername()) &&
            StringUtil.equal(auth1.getPassword(), auth2.getPassword());
    }

    /**
     * Both null count as equal and one null as unequal; otherwise equals decides, so an Integer
     * and a Long with the same value compare unequal.
     */
    private boolean numbersEqual(Number num1, Number num2) {
        if (num1 == num2) return true;
        if (num1 == null || num2 == null) return false;
        return num1.equals(num2);
    }

    /**
     * Loads the repository at index rep into the form fields; the SVN symbolic helper is filled
     * only for Subversion repositories.
     */
    public String doDefault() throws Exception {
        final ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();

        try {
            repository = cfg.getRepositoryArray(rep);
            cvs = repository.getCvs();
            svn = repository.getSvn();
            p4  = repository.getPerforce();
            if (svn != null) {
                svnSymbolic.setup(svn);
            }

            // CVS repositories are shown with storeDiff on.
            if (cvs != null) {
                repository.setStoreDiff(true);
            }
        } catch (IndexOutOfBoundsException e) {
            Logs.APP_LOG.info("admin error: ", e);
            addActionError("Bad repository index " + rep);
            return "error";
        }

        return "success";
    }

    /**
     * svnSymbolic is set up before the base validation, and the checks for each kind run only if
     * no error has been recorded yet.
     */
    public void validate() {
        svnSymbolic.setup();
        super.validate();

        if (hasErrors()) return;

        if (isReallyCvs()) {
            validateForCVS();
        } else if (getRealRepository().isSetSvn()) {
            validateForSVN();
        } else if (getRealRepository().isSetPerforce()) {
            validateForP4();
        }
    }

    /**
     * A bad index gives null here, which is treated as CVS, so validation still takes a branch.
     */
    private boolean isReallyCvs() {
        RepositoryType rep = getRealRepository();
        return rep == null || rep.isSetCvs();
    }

    /**
     * Unlike execute, a bad index records an action error and returns null instead of failing.
     */
    public RepositoryType getRealRepository() {
        final ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
        try {
            return cfg.getRepositoryArray(rep);

        } catch (IndexOutOfBoundsException e) {
            Logs.APP_LOG.info("admin error: ", e);
            addActionError("Bad repository index " + rep);
            return null;
        }
    }


}
