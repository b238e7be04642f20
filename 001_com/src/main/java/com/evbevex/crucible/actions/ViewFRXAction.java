/*
 * Answers an Ajax request for one file revision of the current review. Setters bind the lookup
 * key, either a numeric frxid or a perma id taken from the path, along with the display options.
 * execute loads the file revision info, builds an FRXDO and applies those options to it. Failures
 * set errorMsg and worked to false and return "error"; getError and getErrorDescription expose
 * them.
 */
package com.evbevex.crucible.actions;

import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.fisheye.logging.Logs;

public class ViewFRXAction extends ReviewBaseAction implements AjaxResponse {
    private String frxPermaId;
    private boolean showAnnotation;
    private FRXDO frxDO;

    /**
     * Passed unchanged to setDiffContext. The ignore flags default to ignore_BL and ignore_b on,
     * ignore_w off.
     */
    private int u = 3;
    private boolean ignore_BL = true;
    private boolean ignore_w = false;
    private boolean ignore_b = true;
    /**
     * -1 means no numeric id was given, so execute looks the file revision up by frxPermaId
     * instead.
     */
    private int frxid = -1;

    /**
     * Prefix of the not-found message; execute appends a suffix naming the id or perma id used.
     */
    private String errorMsg = "Can't find files referenced by ";

    private boolean worked = true;
    private boolean forcedDiffView = false;
    private boolean sideBySide = false;
    private boolean showDiffContextBar = false;


    public void setActionPathInfo(String frxPermaId) {
        // Drops the first character of the path info, so "/abc" gives "abc".
        this.frxPermaId = frxPermaId.substring(1);
    }

    public void setFrxid(int frxid) {
        this.frxid = frxid;
    }

    public FRXDO getFrxDO() {
        return frxDO;
    }

    public void setShowAnnotation(boolean showAnnotation) {
        this.showAnnotation = showAnnotation;
    }

    public boolean isShowAnnotation() {
        return showAnnotation;
    }

    public void setShowDiffContextBar(boolean showDiffContextBar) {
        this.showDiffContextBar = showDiffContextBar;
    }

    public boolean isShowDiffContextBar() {
        return showDiffContextBar;
    }

    public int getU() {
        return u;
    }

    public void setU(int u) {
        this.u = u;
    }

    public boolean isIgnore_BL() {
        return ignore_BL;
    }

    public void setIgnore_BL(boolean ignore_BL) {
        this.ignore_BL = ignore_BL;
    }

    /*
      Simple setter for "bl=on" if present in the request
    */
    public void setBl(boolean ignore_BL) {
        this.ignore_BL = ignore_BL;
    }

    public boolean isIgnore_w() {
        return ignore_w;
    }

    public void setIgnore_w(boolean ignore_w) {
        this.ignore_w = ignore_w;
    }

    public boolean isIgnore_b() {
        return ignore_b;
    }

    public void setIgnore_b(boolean ignore_b) {
        this.ignore_b = ignore_b;
    }

    /*
      Simple setter for "ws=b" (or "w") if present in the request.
    */
    public void setWs(String val) {
        // Both flags are cleared first, so "ws=b" leaves only ignore_b set, "ws=w" only ignore_w,
        // and any other value neither.
        ignore_b = false;
        ignore_w = false;
        if ("b".equals(val)) {
            ignore_b = true;
        } else if ("w".equals(val)) {
            ignore_w = true;
        }
    }

    /*
       Setter for fv=s (side-by-side) or fv=u (unified) to force a diff view.
       This setter allows the user to override the default view.
    */
    public void setFv(String type) {
        // The match ignores case, so "S" also forces side-by-side. Any other value clears
        // forcedDiffView but leaves sideBySide as it was.
        forcedDiffView = ("s".equalsIgnoreCase(type) || "u".equalsIgnoreCase(type));
        if (forcedDiffView) {
            sideBySide = "s".equalsIgnoreCase(type);
        }
    }

    /**
     * return a string of up to 2 characters which may be either empty or contain 'b' and/or 'w'
     */
    public String getIgnore2() {
        // With the defaults (b on, w off) this gives "b"; with both on, "bw"; with neither, "".
        return (ignore_b ? "b" : "") + (ignore_w ? "w" : "");
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getError() {
        return "error.general";
    }

    public String getErrorDescription() {
        return getErrorMsg();
    }

    public boolean isWorked() {
        return worked;
    }

    @Override
    public String execute() {
        try {
            FileRevisionExtraInfo frx;
            String errorSuf;
            // errorSuf records which key was used, giving e.g. "Can't find files referenced by
            // file revision ID 42".
            if (frxid != -1) {
                frx = FRXManager.getById(new Integer(frxid));
                errorSuf = "file revision ID " + frxid;
            }  else {
                frx = FRXManager.getByPermaId(frxPermaId);
                errorSuf = "file revision PermaId " + frxPermaId;
            }
            // A file revision of another review is answered as a missing one.
            if (frx == null || !frx.getReview().equals(getReview())) {
                errorMsg += errorSuf;
                worked = false;
                return "error";
            }

            frxDO = makeFRXDO(frx);
            // Annotation requests drop the from revision from the FRXDO.
            if (showAnnotation) {
                frxDO.setFromRevision(null);
            }

            // Only an explicit fv parameter overrides the side-by-side value already on the FRXDO.
            if (isForcedDiffView()) {
                frxDO.setSideBySide(getSideBySide());
            }

            // The context and whitespace options are always copied onto the FRXDO, defaults
            // included.
            frxDO.setDiffContext(u);

            frxDO.setIgnore_BL(ignore_BL);
            frxDO.setIgnore_b(ignore_b);
            frxDO.setIgnore_w(ignore_w);

            return "success";
        } catch (Exception e) {
            Logs.APP_LOG.error("Problem creating FRXDO from frx", e);
            errorMsg = "Problem creating FRXDO from frx: " + e.getMessage();
            worked = false;
            return "error";
        }
    }

    public boolean isForcedDiffView() {
        return forcedDiffView;
    }

    public boolean getSideBySide() {
        return sideBySide;
    }
}
