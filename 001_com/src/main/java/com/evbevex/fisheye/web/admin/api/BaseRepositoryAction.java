package com.evbevex.fisheye.web.admin.api;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A REST-style admin API action: the HTTP method picks doGet, doPut (also for POST) or doDelete;
 * the part of the URL after the action is its actionPathInfo; the answer is resultBody sent as
 * contentType.
 */
public abstract class BaseRepositoryAction extends ActionSupport {
    protected String contentType = "text/plain";
    protected String resultBody = "";
    private String actionPathInfo;

    public String execute() throws Exception {
        String method = ServletActionContext.getRequest().getMethod();
        if ("PUT".equals(method) || "POST".equals(method)) {
            return doPut();
        } else if ("DELETE".equals(method)) {
            return doDelete();
        }
        return doGet();
    }

    public abstract String doGet() throws Exception;

    public abstract String doPut() throws Exception;

    public abstract String doDelete() throws Exception;

    public String getActionPathInfo() {
        return actionPathInfo;
    }

    public void setActionPathInfo(String actionPathInfo) {
        this.actionPathInfo = actionPathInfo;
    }

    protected String getBodyAsString() throws IOException {
        HttpServletRequest req = ServletActionContext.getRequest();
        BufferedReader in;
        try {
            in = req.getReader();
        } catch (IllegalStateException e) {
            // sent with a form content type: the container has read the XML body as a parameter
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String[]> p : ((Map<String, String[]>) req.getParameterMap()).entrySet()) {
                if (p.getKey().startsWith("<")) {
                    body.append(p.getKey()).append(p.getValue()[0].length() > 0 ? "=" + p.getValue()[0] : "");
                }
            }
            return body.toString();
        }
        StringBuffer buf = new StringBuffer();
        char[] cbuf = new char[4096];
        for (int n = in.read(cbuf); n > 0; n = in.read(cbuf)) {
            buf.append(cbuf, 0, n);
        }
        return buf.toString();
    }

    public String getContentType() {
        return contentType;
    }

    public String getResultBody() {
        return resultBody;
    }
}
