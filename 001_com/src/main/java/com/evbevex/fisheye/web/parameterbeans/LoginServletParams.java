/*
 * A bean with one property, the error message text for the login page.
 */
package com.evbevex.fisheye.web.parameterbeans;

public class LoginServletParams {
    private String errormsg;

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }
}
