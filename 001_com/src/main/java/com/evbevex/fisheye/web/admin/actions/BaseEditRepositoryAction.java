/*
 * Holds the repository edit form as XML beans for the repository, CVS, SVN and P4 settings, and
 * keeps the symbolic rules as raw XML text that SvnSymbolic parses on demand. svnSymbolic.setup()
 * must run before validateForSVN, because only that call sets the parse error it reports.
 * testSymbolic runs the rules held by a given repository config on a sample path and stores a
 * one-line outcome for getTestSymbolicResult. The validateFor methods only record field errors
 * through addFieldError; they change no settings.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.CvsRepType;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.config1.SvnSymbolicType;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;

import java.io.File;

import org.apache.xmlbeans.XmlException;

/**
 * The repository edit form: the submitted repository settings ("repository.*", "cvs.*", "svn.*",
 * "p4.*"), the Subversion symbolic rules as XML text ("svnSymbolic.xml"), and an optional path to
 * try the rules on ("testSymbolic").
 */
public class BaseEditRepositoryAction extends BaseRepositoryAction {
    /**
     * The symbolic (trunk/branch/tag) rules of a Subversion repository, edited as their XML.
     */
    public static class SvnSymbolic {
        /**
         * Never null, since setXml maps null to "", so setup() can call trim() without a check.
         */
        private String xml = "";
        /**
         * The last parsed rules; null when the text was blank or failed to parse.
         */
        private SvnSymbolicType bean;
        private String error;

        public String getXml() {
            return xml;
        }

        public void setXml(String xml) {
            this.xml = xml == null ? "" : xml;
        }

        /**
         * Loads the text from a stored config, with "" when the svn element has no symbolic child;
         * it leaves bean and error as they were until setup() runs.
         */
        public void setup(SvnRepType svn) {
            xml = svn.isSetSymbolic() ? svn.getSymbolic().xmlText() : "";
        }

        /**
         * Parses the submitted text; {@link #getError} tells what was wrong with it.
         */
        public void setup() {
            // Both are cleared first, so a result or error from an earlier parse never carries
            // over to new text.
            bean = null;
            error = null;
            // Blank or whitespace-only text means no rules: bean stays null and no error is
            // recorded.
            if (xml.trim().length() == 0) return;
            try {
                bean = SvnSymbolicType.Factory.parse(xml);
            } catch (XmlException e) {
                // On bad XML bean stays null, so toXmlBean falls back to an empty rule set; only
                // getError tells the two cases apart.
                error = e.getMessage();
            }
        }

        public String getError() {
            return error;
        }

        /**
         * Callers always get a non-null bean, an empty SvnSymbolicType when nothing parsed.
         */
        public SvnSymbolicType toXmlBean() {
            return bean == null ? SvnSymbolicType.Factory.newInstance() : bean;
        }
    }

    protected RepositoryType repository = RepositoryType.Factory.newInstance();
    protected CvsRepType cvs = CvsRepType.Factory.newInstance();
    protected SvnRepType svn = SvnRepType.Factory.newInstance();
    protected P4RepType p4 = P4RepType.Factory.newInstance();
    /**
     * The same object receives the bound svnSymbolic.xml text and is read by validateForSVN.
     */
    protected final SvnSymbolic svnSymbolic = new SvnSymbolic();
    protected String testSymbolic;
    private String testSymbolicResult;

    public RepositoryType getRepository() {
        return repository;
    }

    public CvsRepType getCvs() {
        return cvs;
    }

    public SvnRepType getSvn() {
        return svn;
    }

    public P4RepType getP4() {
        return p4;
    }

    public SvnSymbolic getSvnSymbolic() {
        return svnSymbolic;
    }

    public String getTestSymbolic() {
        return testSymbolic;
    }

    public void setTestSymbolic(String testSymbolic) {
        this.testSymbolic = testSymbolic;
    }

    public String getTestSymbolicResult() {
        return testSymbolicResult;
    }

    /**
     * Tries the repository's symbolic rules on the testSymbolic path.
     */
    protected void testSymbolic(RepositoryType editing) {
        try {
            // The rules come from the editing config passed in, not from svnSymbolic; a
            // ConfigException from building the matcher or matching becomes the result text. For
            // example, a path no rule covers gives "no rule matches /x".
            SvnLogicalPathMatcher matcher = new SvnLogicalPathMatcher(editing.getSvn().getSymbolic());
            Path tail = matcher.getLogicalTail(new Path(testSymbolic));
            testSymbolicResult = tail == null ? "no rule matches " + testSymbolic : testSymbolic + " -> " + tail;
        } catch (ConfigException e) {
            testSymbolicResult = e.getMessage();
        }
    }

    /**
     * Unlike the trimmed checks below, a string of spaces counts as not empty here.
     */
    protected static boolean nullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    protected void validateForCVS() {
        String dir = cvs.getDir();
        // A blank directory is reported as required; otherwise the path must name an existing
        // directory on this machine, so a plain file or a missing path gets the "does not exist"
        // message.
        if (dir == null || dir.trim().length() == 0) {
            addFieldError("cvs.dir", "The CVS repository directory is required.");
        } else if (!new File(dir).isDirectory()) {
            addFieldError("cvs.dir", "Directory " + dir + " does not exist.");
        }
    }

    protected void validateForSVN() {
        if (svn.getUrl() == null || svn.getUrl().trim().length() == 0) {
            addFieldError("svn.url", "The Subversion URL is required.");
        }
        // Reads the error left by svnSymbolic.setup(); it stays null if setup() has not run.
        if (svnSymbolic.getError() != null) {
            addFieldError("svnSymbolic.xml", "Invalid symbolic rules: " + svnSymbolic.getError());
        }
    }

    protected void validateForP4() {
        if (p4.getServer() == null || p4.getServer().trim().length() == 0) {
            addFieldError("p4.server", "The Perforce server is required.");
        }
        // Checked separately from the server, so both errors can show at once.
        if (p4.getPath() == null || p4.getPath().trim().length() == 0) {
            addFieldError("p4.path", "The Perforce depot path is required.");
        }
    }
}
