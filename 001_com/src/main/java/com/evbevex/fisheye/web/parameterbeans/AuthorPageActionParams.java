/*
 * Mutable holder for the values of an author page: the author, two paths, an action and a wayback
 * spec. It also holds a reference to the shared repository-level parameters, which is fixed when
 * the object is built. Each field starts null and is filled through its setter.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.web.AuthorPageAction;
import com.evbevex.fisheye.web.WaybackSpec;

public class AuthorPageActionParams {
    private String author;
    private Path fpath;
    private Path lpath;
    private AuthorPageAction action;
    private WaybackSpec wbSpec;
    /**
     * Set only in the constructor; the same base object can back several parameter holders.
     */
    private final BaseActionParams baseParams;

    public AuthorPageActionParams(BaseActionParams params) {
        baseParams = params;
    }

    public BaseActionParams getBaseParams() {
        return baseParams;
    }

    public String getAuthor() {
        return author;
    }

    public Path getFpath() {
        return fpath;
    }

    public Path getLpath() {
        return lpath;
    }

    public AuthorPageAction getAction() {
        return action;
    }

    public void setWbSpec(WaybackSpec wbSpec) {
        this.wbSpec = wbSpec;
    }

    public WaybackSpec getWbSpec() {
        return wbSpec;
    }

    public String getPath() {
        return null;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setFpath(Path fpath) {
        this.fpath = fpath;
    }

    public void setLpath(Path lpath) {
        this.lpath = lpath;
    }

    public void setAction(AuthorPageAction action) {
        this.action = action;
    }
}
