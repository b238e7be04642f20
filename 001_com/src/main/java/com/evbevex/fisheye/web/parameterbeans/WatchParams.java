/*
 * A bean with one Boolean property, watching, which can also be null.
 */
package com.evbevex.fisheye.web.parameterbeans;

public class WatchParams {
    private Boolean watching;

    public Boolean getWatching() {
        return watching;
    }

    public void setWatching(Boolean watching) {
        this.watching = watching;
    }
}
