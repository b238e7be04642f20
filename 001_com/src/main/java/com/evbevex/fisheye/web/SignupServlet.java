/*
 * Serves the self-signup form, handling GET and POST alike. When signup is allowed, a request
 * carrying a username is validated and turned into a new user, who is then logged in on the same
 * request and sent to the home page. If validation fails, the form is shown again with the error.
 * When signup is off, the page answers 404 as if it did not exist.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The built-in signup form, offered when the config's built-in security enables signup: creates
 * the user and logs them in, or shows the form again with the reason.
 */
public class SignupServlet extends HttpServlet {
    /**
     * A built-in element without a signup element offers no signup.
     */
    public static boolean isAllowed() {
        return AppConfig.getsConfig().getConfig().getSecurity().getBuiltIn().isSetSignup() && new JspUtils().isSignupAllowed();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (!isAllowed()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String username = req.getParameter("username");
        // Without a username parameter the request is a first visit, and only the empty form is
        // shown.
        if (username != null) {
            String error = signup(req, username);
            if (error == null) {
                // Login runs on this same request, so it sees the submitted parameters. If it
                // fails, the login page is shown instead of the signup form.
                if (LoginServlet.login(req, resp)) {
                    resp.sendRedirect(req.getContextPath() + "/");
                } else {
                    req.getRequestDispatcher("/WEB-INF/jsp/login.jsp").forward(req, resp);
                }
                return;
            }
            req.setAttribute("errormsg", error);
        }
        req.getRequestDispatcher("/WEB-INF/jsp/signup.jsp").forward(req, resp);
    }

    /**
     * @return why the user was not created, or null when it was
     */
    private static String signup(HttpServletRequest req, String username) {
        String password = req.getParameter("password");
        // Checks run in order: blank name, then password mismatch (a missing password counts as
        // one), then a taken name. Only the first problem found is reported.
        if (username.trim().length() == 0) {
            return "A user name is required.";
        }
        if (password == null || !password.equals(req.getParameter("password2"))) {
            return "The passwords do not match.";
        }
        UserManager um = AppConfig.getsConfig().getUserManager();
        try {
            if (um.getUser(username) != null) {
                return "The user name " + username + " is taken.";
            }
            um.addUser(username, req.getParameter("displayName"), req.getParameter("email"), password);
            return null;
        } catch (DbException e) {
            Logs.APP_LOG.warn("could not add user " + username, e);
            return "The user could not be created.";
        }
    }
}
