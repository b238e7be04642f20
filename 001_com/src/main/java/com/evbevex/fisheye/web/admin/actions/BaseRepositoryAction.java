package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.AppConfig;
import com.opensymphony.xwork.ActionSupport;

import java.io.IOException;

/**
 * An admin action on one configured repository, chosen by its index ("rep") in config.xml.
 */
public class BaseRepositoryAction extends ActionSupport {
    protected int rep;

    public int getRep() {
        return rep;
    }

    public void setRep(int rep) {
        this.rep = rep;
    }

    protected void saveCfg() throws IOException {
        AppConfig.getsConfig().saveConfig();
    }
}
