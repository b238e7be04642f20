/*
 * Path info whose getSourceName returns the superclass's getRepname() value.
 */
package com.atlassian.fisheye.scm;

import com.evbevex.fisheye.web.FishEyePathInfo;

public class CruciblePathInfo extends FishEyePathInfo {
    public CruciblePathInfo(String pathInfo) {
        super(pathInfo);
    }

    public String getSourceName() {
        return getRepname();
    }
}
