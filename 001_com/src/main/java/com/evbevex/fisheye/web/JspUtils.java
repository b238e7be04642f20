/*
 * Helper bean for JSP pages: date and percentage formatting, a number range, the current time, and
 * login and signup state read from the application configuration.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.DateHelper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JspUtils {
    public JspUtils() {
    }

    /**
     * Builds a new SimpleDateFormat on each call, since instances keep mutable state; the US
     * locale keeps month and day names fixed.
     */
    public String formatDate(long aDate, String format) {
        SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.US);
        return fmt.format(new Date(aDate));
    }
    public long getNow() {
        return System.currentTimeMillis();
    }

    public Date getNowValue() {
        return new Date(getNow());
    }
    /**
     * Half-open range: range(3, 6) gives [3, 4, 5]. Equal bounds give an empty list, and an end
     * below start makes the negative capacity throw IllegalArgumentException.
     */
    public List range(int start, int end) {
        int len = end - start;
        ArrayList list = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            list.add(i + start);
        }
        return list;
    }

    public String age(long birth, long now) {
        return DateHelper.age(birth, now);
    }

    /**
     * Uses the default locale, so 0.25 formats as "25%" in English locales.
     */
    public String formatPercentage(double p) {
        return NumberFormat.getPercentInstance().format(p);
    }    

    /**
     * A database error is logged and treated as login being possible.
     */
    public boolean isLoginPossible() {
        UserManager um = AppConfig.getsConfig().getUserManager();
        try {
            return um.isLoginPossible();
        } catch (DbException e) {
            Logs.APP_LOG.warn("problem", e); 
            return true;
        }
    }
    public boolean isSignupAllowed() {
        SecurityType securityConfig = AppConfig.getsConfig().getConfig().getSecurity();
        return securityConfig.getBuiltIn().getSignup().getEnabled();
    }
    public boolean isCrucibleOnly() {
        return AppConfig.isCrucibleOnly();
    }
    public String getAppName() {
        if (isCrucibleOnly()) return "Crucible";
        return "FishEye";
    }
    /**
     * True only on 19 September by the default-time-zone calendar.
     */
    public boolean isTLAPD() {
        Calendar today = Calendar.getInstance();
        return today.get(Calendar.MONTH)==Calendar.SEPTEMBER && today.get(Calendar.DAY_OF_MONTH)==19;
    }
}
