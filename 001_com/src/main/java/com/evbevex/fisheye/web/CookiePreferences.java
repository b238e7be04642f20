/*
 * Holds a user's display preferences, parsed from a cookie string of "key=value" pairs separated
 * by semicolons. Keys are short cookie names, mapped to longer preference names through the static
 * Pref table. The constructor decodes and parses the string and keeps only values that differ from
 * each preference's default. getMap merges the defaults with those custom values and caches the
 * result until the next set. asCookieValue writes the custom values back out with a fresh
 * timestamp under key "D".
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

public class CookiePreferences {
    /**
     * Cookie key for the timestamp. It is not in the Pref table, so the parser checks for it
     * before looking up preference names.
     */
    private static final String LAST_MODIFIED_KEY="D";

    // string used to separate the prefs in the cookie
    private static final String COOKIE_PREF_DELIM = ";";

    /**
     * One preference: the long name callers use, the short name stored in the cookie, and the
     * value used when the cookie does not set it.
     */
    static class Pref {
        final String name, cookieName, defaultValue;

        public Pref(String name, String cookieName, String defaultValue) {
            this.name = name;
            this.cookieName = cookieName;
            this.defaultValue = defaultValue;
        }
    }

    private static final Pref SHOW_LINE_HISTORY = new Pref("showLineHistory", "slh", "Y");
    private static final String DIFFMODE = "diffMode";
    private static final String DIFFWRAP = "diffWrap";
    private static final String DIFFMODE_UNIFIED = "u";
    private static final String DIFFMODE_SIDEBYSIDE = "y";
    private static final String DIFFWRAP_HARD = "h";
    private static final String DIFFWRAP_SOFT = "s";
    private static final String DIFFCOLOUR = "diffColour";
    private static final String DIFFCOLOUR_OLD = "1";
    private static final String DIFFCOLOUR_NEW = "2";
    private static final String DIFFCONTEXTBAR = "diffContextBar";
    private static final String DIFFCONTEXTBAR_SHOW = "s";
    private static final String DIFFCONTEXTBAR_HIDE = "h";

    /**
     * Every preference the class knows. When parsing, a cookie name missing from here is treated
     * as obsolete and dropped. A preference name missing here gets an empty default and is written
     * under the cookie name "UNKNOWN".
     */
    private static final Pref[] ALL_PREFS = {
            new Pref("longTagList", "ltl", "M"),
            new Pref("showFileHistImage", "sfhi", "Y"),
            new Pref("showAuthorChart", "sac", "Y"),
            new Pref("showQuickRecent", "sqr", "Y"),
            new Pref("annotateMode", "annm", "age"),
            new Pref("dirListOrder", "dlo", "p"),
            new Pref("csShowDiffs", "csSD", "false"),
            new Pref("csTruncateDiffs", "csTD", "true"),
            new Pref("hideHiddenDirectories", "hhd", "Y"),
            new Pref("hideEmptyDirectories", "hed", "N"),
            new Pref("hideDeletedFiles", "hdf", "N"),
            new Pref("viewMode", "hvm", "p"),
            new Pref(DIFFCOLOUR, "dc", DIFFCOLOUR_NEW),
            new Pref(DIFFMODE, "dm", DIFFMODE_UNIFIED),
            new Pref(DIFFWRAP, "dw", DIFFWRAP_HARD),
            SHOW_LINE_HISTORY,
            new Pref(DIFFCONTEXTBAR, "dcbt", DIFFCONTEXTBAR_SHOW)
    };

    /**
     * Lookup tables filled once from ALL_PREFS in the static block: cookie name to preference name
     * for parsing, preference name to Pref for defaults and cookie names, and preference name to
     * default as the base of getMap. If two Prefs shared a cookie name, the later one would win.
     */
    private static final Map<String, String> CNAME_TO_PNAME = new HashMap<String, String>();
    private static final Map<String, Object> PREF_MAP = new HashMap<String, Object>();
    private static final Map<String, String> DEFAULT_PREFS = new HashMap<String, String>();

    static {
        for (Pref pref : ALL_PREFS) {
            CNAME_TO_PNAME.put(pref.cookieName, pref.name);
            PREF_MAP.put(pref.name, pref);
            DEFAULT_PREFS.put(pref.name, pref.defaultValue);
        }
    }

    /**
     * Set when parsing dropped or normalised a token, or when setValue ran; it tells callers the
     * cookie should be rewritten.
     */
    private boolean mChanged = false;

    /**
     * All instances share this static map, so getMap copies it rather than writing into it.
     */
    private final Map<String, String> defaultPrefs = DEFAULT_PREFS;

    /**
     * Holds only non-default values and is created lazily; null means every preference is at its
     * default.
     */
    private Map<String, String> mCustomPrefs = null;

    /**
     * Cached merge of defaults and custom values; setValueImpl clears it so the next getMap
     * rebuilds it.
     */
    private Map<String, String> mMapValue = null;

    /**
     * Timestamp read from the "D" entry, or the parse time when parsing changed something. It is
     * null when neither happened.
     */
    private Long mLastModified = null;

    static public CookiePreferences fromCookie(Cookie cookie) {
        return new CookiePreferences(cookie);
    }

    static public CookiePreferences fromString(String cookieStr) {
        return new CookiePreferences(cookieStr);
    }

    static public void toDb(UserLogin user, CookiePreferences up) {
    }

    public Long getLastModified() {
        return mLastModified;
    }

    private CookiePreferences(Cookie cookie) {
        this(cookie.getValue());
    }

    /**
     * Example: "D=100;dm=y;dw=h;old=1" sets mLastModified to 100 and stores diffMode=y as custom.
     * "dw=h" equals its default, so it is dropped and marks a change, and the unknown "old" does
     * the same. Because something changed, mLastModified ends as the current time instead of 100.
     */
    private CookiePreferences(String cookieStr) {
        // A blank string leaves every preference at its default and mChanged false.
        if (cookieStr.trim().length() == 0)
            return;
        // If decoding fails, the exception is only logged and the raw string is parsed as it is.
        try {
            cookieStr = URLDecoder.decode(cookieStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logs.APP_LOG.debug("UTF-8 not supported. " + e);
        } catch (IllegalArgumentException e) {
            Logs.APP_LOG.debug("Cookie value could not be decoded. " + e);
        }

        StringTokenizer toks = new StringTokenizer(cookieStr, COOKIE_PREF_DELIM, false);
        while (toks.hasMoreTokens()) {
            String tok = toks.nextToken();

            int i = tok.indexOf('=');
            // A token with no '=' (i is -1) or starting with '=' (i is 0) is skipped and marks the
            // cookie for a rewrite.
            if (i < 1) { // if the first char is the '=' then this is a bad cookie val
                // does not follow the expected format -- probably an obsolete pref
                mChanged = true;
                continue;
            }
            String cname = tok.substring(0, i);
            int j = i + 1;
            // Everything after the first '=' is the value, so a value may contain '=' or be empty.
            String val = tok.substring(j, tok.length());
            if (cname.equals(LAST_MODIFIED_KEY)) {
                try {
                    // A non-numeric timestamp is logged and leaves mLastModified unchanged.
                    mLastModified = Long.valueOf(val);
                } catch (NumberFormatException e) {
                    Logs.APP_LOG.warn("funny date value: " + val);
                }
            } else {
                String pname = cnameToPname(cname);
                if (pname == null) {
                    // pname == null means the cookie isn't recognised
                    // so we know it is old.
                    mChanged = true; // mark changed
                    continue;
                }
                // setValueImpl returns true when the value equals the default; such an entry is
                // redundant in the cookie, so dropping it counts as a change.
                if (setValueImpl(pname, val))
                    mChanged = true;
            }
        }
        // This overwrites any timestamp read from "D", so a rewritten cookie reports a newer time.
        if (mChanged) {
            // if here then we have altered the value of this cookie so any response
            // meant to reflect the "new" cookie should bump up the last modified.
            mLastModified = System.currentTimeMillis();
        }
    }

    /**
     * Creates preferences that hold only the default values.
     */
    public CookiePreferences() {
    }


    /**
     * Output always starts with "D=" and the current millis, then ";cname=value" for each custom
     * preference in HashMap order, e.g. "D=42;dm=y" before URL encoding. Defaults are never
     * written.
     */
    public String asCookieValue() {
        StringBuffer buf = new StringBuffer();
        buf.append(LAST_MODIFIED_KEY).append("=").append(System.currentTimeMillis());
        if (mCustomPrefs != null) {
            String sep = COOKIE_PREF_DELIM;
            for (String pname : mCustomPrefs.keySet()) {
                String val = mCustomPrefs.get(pname);
                String cname = pnameToCname(pname);
                buf.append(sep);
                buf.append(cname).append("=").append(val);
                sep = COOKIE_PREF_DELIM;
            }
        }
        return FishEyeURLEncoder.encode(buf.toString());
    }

    /**
     * Built lazily as a copy of the defaults with custom values laid over it, so every known
     * preference has a value. The cached map itself is returned, so a caller's edits to it last
     * until the next set.
     */
    public Map getMap() {
        if (mMapValue == null) {
            mMapValue = new HashMap<String, String>(defaultPrefs);
            if (mCustomPrefs != null)
                mMapValue.putAll(mCustomPrefs);
        }
        return mMapValue;
    }

    /**
     * Returns null for a name that is neither a known preference nor a stored custom value.
     */
    public String getPreference(String name) {
        return (String) getMap().get(name);
    }

    /**
     * @param pname
     * @param val
     * @return true if val is the default for key
     */
    private boolean setValueImpl(String pname, String val) {
        // The merged cache is cleared before any change so getMap cannot return a stale map.
        mMapValue = null;
        // For an unknown name the default is "", so setting "" removes it. Any other value is
        // stored as custom and later written under "UNKNOWN".
        String def = getDefault(pname);
        if (val.equals(def)) { // getDefault never returns null - it either returns an empty
            // string or the pref's default, which is never null.
            if (mCustomPrefs != null)
                mCustomPrefs.remove(pname);
            return true;
        } else {
            if (mCustomPrefs == null)
                mCustomPrefs = new HashMap<String, String>();
            mCustomPrefs.put(pname, val);
            return false;
        }
    }

    /**
     * Marks the preferences changed even when val equals the default or the current value. Unlike
     * parsing, this does not update mLastModified.
     */
    public void setValue(String param, String val) {
        setValueImpl(param, val);
        mChanged = true;
    }

    public boolean isChanged() {
        return mChanged;
    }

    /**
     * These helpers read the merged map, so without custom values they give the defaults: unified
     * mode, hard wrap, new colour, deleted files shown, context bar shown.
     */
    public boolean isSideBySide() {
        return DIFFMODE_SIDEBYSIDE.equals(getPreference(DIFFMODE));
    }

    public boolean isSoftWrap() {
        return DIFFWRAP_SOFT.equals(getPreference(DIFFWRAP));
    }

    public boolean isOldDiffColour() {
        return DIFFCOLOUR_OLD.equals(getPreference(DIFFCOLOUR));
    }

    public boolean isHideDeletedFiles() {
        return "Y".equals(getPreference("hideDeletedFiles"));
    }

    public boolean isDiffContextBarVisible() {
        return DIFFCONTEXTBAR_SHOW.equals(getPreference(DIFFCONTEXTBAR));
    }

    private static String cnameToPname(String cname) {
        return CNAME_TO_PNAME.get(cname);
    }

    private static String getDefault(String pname) {
        Pref pref = (Pref) PREF_MAP.get(pname);
        if (pref != null)
            return pref.defaultValue;

        return "";
    }

    /**
     * Unknown names produce "UNKNOWN", which is not in CNAME_TO_PNAME, so the parser drops such
     * entries the next time the cookie is read.
     */
    private String pnameToCname(String pname) {
        Pref pref = (Pref) PREF_MAP.get(pname);
        if (pref != null)
            return pref.cookieName;

        return "UNKNOWN";
    }
}
