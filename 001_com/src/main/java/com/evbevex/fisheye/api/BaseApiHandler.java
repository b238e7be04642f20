/*
 * Base for API request handlers that build a response through abstract open, close and write
 * calls, leaving the concrete format to subclasses. setup hands a handler a Context, which wraps
 * the servlet request and response together with user manager calls. startResponse then sends
 * output into an OutputStreamBuffer through a UTF-8 writer, the write calls fill it, and
 * endResponse streams the buffer to the context's writer with an XML content type. sendError
 * instead discards the buffer and writes an error straight to the response. Parameter problems are
 * collected in a shared error list.
 */
package com.evbevex.fisheye.api;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.io.OutputStreamBuffer;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.LoginCookie;
import com.evbevex.fisheye.user.LoginCookieToken;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseApiHandler {
    protected Context context;
    /**
     * Raw list of messages, appended to by addError, addErrors and subclass parameter parsing;
     * nothing here clears it.
     */
    protected final List mErrorMessages = new LinkedList();

    /**
     * Non-null only between startResponse and endResponse or sendError.
     */
    private OutputStreamBuffer buffer;

    /**
     * Points at the buffered writer after startResponse, and at the context's own writer after
     * sendError.
     */
    protected PrintWriter out;

    public static final String XML_UTF8 = "text/xml; charset=UTF-8";

    public static interface Context {
        PrintWriter getWriter() throws IOException;

        void setContentType(String s);

        String getPathInfo();

        String getParameter(String name);

        BufferedReader getReader() throws IOException;

        UserLogin getUser();

        UserLogin checkAuth(String authString) throws DbException;

        LoginCookie login(String username, String password) throws DbException, LicensePolicyException;

        void logout(UserLogin user) throws DbException;

        Map<String, String[]> getParameterMap();
    }

    /**
     * Context backed by a servlet request and response, with user lookups delegated to the
     * application's UserManager.
     */
    public static class HttpContext implements Context {
        private final HttpServletRequest req;
        private final HttpServletResponse resp;
        /**
         * Filled on the first getUser call and reused for the rest of this context's life, so the
         * user is looked up once per context.
         */
        private UserLogin currentUser;

        public HttpContext(HttpServletRequest req, HttpServletResponse resp) {
            this.req = req;
            this.resp = resp;
        }

        public PrintWriter getWriter() throws IOException {
            return resp.getWriter();
        }

        public void setContentType(String s) {
            resp.setContentType(s);
        }

        public String getPathInfo() {
            return req.getPathInfo();
        }

        public String getParameter(String name) {
            return req.getParameter(name);
        }

        public Map<String, String[]> getParameterMap() {
            return req.getParameterMap();
        }

        public BufferedReader getReader() throws IOException {
            return req.getReader();
        }

        public UserLogin getUser() {
            if (currentUser == null)
                currentUser = AppConfig.getsConfig().getUserManager().getCurrentUser(req);
            return currentUser;
        }

        public UserLogin checkAuth(String authString) throws DbException {
            UserManager um = AppConfig.getsConfig().getUserManager();
            // The auth string is decoded to a cookie token before the user manager checks it.
            LoginCookieToken c = LoginCookieToken.decode(authString);
            return um.login(req, resp, c);
        }

        public LoginCookie login(String username, String password) throws DbException, LicensePolicyException {
            UserManager um = AppConfig.getsConfig().getUserManager();
            UserLogin user =  um.login(req, resp, username, password, false);
            // Failed credentials give null rather than an exception.
            if (user == null) return null;

            // On success a login cookie for the /api/ path is produced from the request.
            LoginCookie lc = um.preCookUrl(req, "/api/", true);

            return lc;
        }

        public void logout(UserLogin user) throws DbException {
            UserManager um = AppConfig.getsConfig().getUserManager();
            um.logout(req, resp);
        }
    }

    public void setup(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        setup(new HttpContext(req, resp));
    }

    public void setup(Context context) throws IOException {
        // Must run before any response method, since they all read context.
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public List getErrors() {
        return mErrorMessages;
    }

    public void addError(String msg) {
        mErrorMessages.add(msg);
    }

    public void addErrors(List errors) {
        mErrorMessages.addAll(errors);
    }

    // Implemented by subclasses

    public abstract String parseCommand() throws IOException;

    public abstract String debugParams();

    public abstract String getStringParam(int pos, String name);

    public abstract Long getDateParam(int pos, String name);

    public abstract Long getLongParam(int pos, String name);

    protected abstract void openResponse();

    protected abstract void closeResponse();

    protected abstract void writeError(String msg) throws IOException;

    public abstract void openArrayValue();

    public abstract void closeArrayValue();

    public abstract void openArrayMember(String name) throws IOException;

    public abstract void closeArrayMember(String name);

    public abstract void openArray();

    public abstract void closeArray();

    public abstract void openStruct0(String name);

    public abstract void openStruct1();

    public abstract void closeStruct0(String name);

    public abstract void closeStruct(String name);

    public abstract void writeBooleanAttribute(String name, boolean value) throws IOException;

    public abstract void writeDateAttribute(String name, long value) throws IOException;

    public abstract void writeDateMember(String name, long value) throws IOException;

    public abstract void writeTextAttribute(String name, String value) throws IOException;

    public abstract void writeTextMember(String name, String value) throws IOException;

    public abstract void writeTextValue(String value) throws IOException;

    public abstract void writeBooleanValue(boolean value) throws IOException;

    public abstract void writeIntAttribute(String name, int value) throws IOException;

    public abstract void writeIntMember(String name, int value) throws IOException;

    // Concrete impl starts here

    public void startResponse() throws IOException {
        // Output is built in the buffer first, so nothing reaches the response until endResponse
        // and sendError can still replace it.
        buffer = new OutputStreamBuffer();
        out = new PrintWriter(new OutputStreamWriter(buffer, "UTF8"));
        openResponse();
    }

    public void endResponse() throws IOException {
        // The closing markup is written and out is closed before streaming so that the encoder
        // flushes all characters into the buffer; streaming earlier could lose the tail.
        closeResponse();
        out.close();

        context.setContentType(XML_UTF8);
        Writer wout = context.getWriter();
        // The buffer is decoded as UTF-8 onto the context writer, then freed and nulled so that a
        // later sendError does not dispose it again.
        buffer.closeAndStream(wout, "UTF8");
        wout.close();
        buffer.dispose();
        buffer = null;
    }

    public void sendError(String msg) throws IOException {
        // Anything written since startResponse is thrown away; with no buffer, the error is simply
        // written.
        if (buffer != null) {
            buffer.dispose();
            buffer = null;
        }
        context.setContentType(XML_UTF8);
        // out now points at the response writer, so writeError goes out unbuffered and without the
        // response wrapper.
        out = context.getWriter();
        writeError(msg);        
    }

    protected static void xmlEscape(PrintWriter out, String msg) throws IOException {
        ExpressionUtil.escapeString(msg, out);
    }

    public void writeTextArrayMember(String name, String[] values) throws IOException {
        // Each value is wrapped in an array value inside one array member called name; an empty
        // array still writes the member.
        openArrayMember(name);
        for (String s : values) {
            openArrayValue();
            writeTextValue(s);
            closeArrayValue();
        }
        closeArrayMember(name);
    }

    public void writeTextMapMember(String name, String entryName, Map[] values) throws IOException {
        // Each map becomes a nested array member called entryName holding one text member per
        // entry; keys and values must be Strings or the casts throw ClassCastException.
        openArrayMember(name);
        for (Map m : values) {
            openArrayMember(entryName);
            for (Object o : m.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                writeTextMember((String) e.getKey(), (String) e.getValue());
            }
            closeArrayMember(entryName);
        }
        closeArrayMember(name);
    }
}
