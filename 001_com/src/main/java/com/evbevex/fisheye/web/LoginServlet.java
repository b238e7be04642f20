/*
 * Serves login, logout and captcha images from one servlet, handling GET and POST alike. A /logout
 * servlet path logs the user out and redirects to the application root; a non-empty captcha
 * parameter returns that challenge as a PNG; anything else goes through login. redirectToLogin
 * stores the requested URL in the session before showing the login form. After a successful login,
 * doLogin sends the browser to a local origUrl parameter, else to that stored URL, else to the
 * context root.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.filters.JsonRewrite;
import com.evbevex.fisheye.web.parameterbeans.LoginServletParams;
import com.evbevex.fisheye.web.security.CaptchaManager;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet {
    /**
     * Session attribute that redirectToLogin writes and doLogin reads after a successful login.
     */
    public static final String ORIG_URL_SESSION_KEY = LoginServlet.class.getName() + ".ORIG_URL";

    /**
     * @see #ORIG_URL_SESSION_KEY
     */
    private static final String ORIG_URL_REQUEST_KEY = "origUrl";

    /**
     * Stores the URI and query before forwarding, so the target survives the round trip through
     * the login form; AJAX requests get the JSON variant of the login page.
     */
    public static void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String origUrl = ServletUtils.getOriginalRequestURIAndQueryString(req);
        req.getSession().setAttribute(ORIG_URL_SESSION_KEY, origUrl);

        if (JsonRewrite.isAjaxRequest(req)) {
            req.getRequestDispatcher("/WEB-INF/jsp/login_json.jsp").forward(req, resp);
        } else {
            req.getRequestDispatcher("/WEB-INF/jsp/login.jsp").forward(req, resp);
        }
    }


    /**
     * POST is delegated so the login form can submit with either method.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        // A logout failure is only logged; the redirect to the root happens regardless.
        if ("/logout".equals(req.getServletPath())) {
            try {
                AppConfig.getsConfig().getUserManager().logout(req, resp);
            } catch (DbException e) {
                Logs.APP_LOG.warn("error logging out", e);
            }
            resp.sendRedirect(req.getContextPath() + "/");
            return;
        }
        String captchaId = req.getParameter("captcha");
        // A captcha request is served instead of a login attempt, even if credentials are also
        // present.
        if (!StringUtil.nullOrEmpty(captchaId)) {
            // special - if "captcha" is set, just send captcha image
            sendCaptchaImage(req, resp, captchaId);
        } else {
            doLogin(req, resp);
        }
    }

    private void sendCaptchaImage(HttpServletRequest req, HttpServletResponse resp, String captchaId) throws IOException {
        // send captcha image
        BufferedImage challenge = CaptchaManager.getInstance().getImageChallengeForID(captchaId, req.getLocale());
        resp.setContentType("image/png");
        // No-store, no-cache and an Expires of 0 stop browsers and proxies from reusing an earlier
        // challenge image.
        resp.setHeader("Cache-Control", "no-store");
        resp.setHeader("Pragma", "no-cache");
        resp.setDateHeader("Expires", 0);

        ImageIO.write(challenge, "PNG", resp.getOutputStream());
    }

    private void doLogin(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            if (login(req, resp)) {
                String destUrl = req.getParameter(ORIG_URL_REQUEST_KEY); // see if passed
                // A supplied origUrl is used only when it is non-empty and local. Otherwise the
                // session value set by redirectToLogin is used, and that value does not go through
                // isLocalUrl.
                if (StringUtil.nullOrEmpty(destUrl) || !isLocalUrl(destUrl)) {
                    // otherwise see if it's in session
                    destUrl = (String) req.getSession().getAttribute(ORIG_URL_SESSION_KEY);
                    if (destUrl == null) {
                        // if not, default - go to the root "/" (including app context)
                        destUrl = req.getContextPath() + "/";
                    }
                }
                resp.sendRedirect(destUrl);
            } else {
                req.getRequestDispatcher("/WEB-INF/jsp/login.jsp").forward(req, resp);
            }
    }

    /**
     * Accepts only paths that start with a single slash. "/browse/x" passes, while "//host/x" and
     * "/\host" fail because browsers can resolve them to another host; any control character or
     * DEL anywhere in the string also fails.
     */
    private static boolean isLocalUrl(String url) {
        if (!url.startsWith("/") || url.startsWith("//") || url.startsWith("/\\")) {
            return false;
        }
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Publishes an empty params bean as "p" first, so the login page can show any error. With no
     * username parameter it returns false and sets no error, which is how the blank form is shown;
     * rememberme counts only when it is exactly "yes". A database error gets the same message as a
     * wrong password, and a license policy error shows its own message. On success it loads the
     * user's preferences and refreshes the cookie.
     */
    public static boolean login(HttpServletRequest req, HttpServletResponse resp) {
        String username = req.getParameter("username");
        String password = req.getParameter("password");
        boolean rememberme = "yes".equals(req.getParameter("rememberme"));

        LoginServletParams params = new LoginServletParams();
        req.setAttribute("p", params);
        if (username != null) {
            UserLogin user;
            try {
                UserManager um = AppConfig.getsConfig().getUserManager();
                user = um.login(req, resp, username, password, rememberme);
            } catch (DbException e) {
                Logs.APP_LOG.warn("error checking password", e);
                params.setErrormsg("Password incorrect or unknown user");
                return false;
            } catch (LicensePolicyException e) {
                Logs.APP_LOG.warn("problem logging in user", e);
                params.setErrormsg(e.getMessage());
                return false;
            }
            if (user == null) {
                params.setErrormsg("Password incorrect or unknown user");
                return false;
            }
            // ok, now on to the PreferenceManager
            PreferenceManager.loadUserPreference(req);
            PreferenceManager.touchCookie(req,resp);
            return true;
        }
        return false;
    }
}
