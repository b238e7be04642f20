package com.evbevex.crucible.fisheye;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.managers.impl.DefaultProjectManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.syntax.Region;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.syntax.SyntaxDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links review perma ids (a project key, a dash and a number, e.g. CR-12) in commit messages and
 * comments to their review.
 */
public class CrucibleLinker extends SyntaxDefinition {

    public CrucibleLinker() {
        super("crucible");
    }

    public void addRegions(CharSequence text, int start, int end, RegionList out) {
        Pattern p = getPermaIdPattern();
        if (p == null) {
            return;
        }
        Matcher m = p.matcher(text);
        m.region(start, end);
        while (m.find()) {
            Map<String, String> props = new HashMap<String, String>();
            props.put("href", AppConfig.getsConfig().getSiteURL() + "cru/" + m.group());
            props.put("type", "review");
            out.add(new Region(m.start(), m.end(), props));
        }
    }

    /**
     * Matches the keys of the projects (and earlier keys of reviews), or null when the review
     * database is not running or has none.
     */
    private Pattern getPermaIdPattern() {
        if (!HibernateUtil.isRunning()) {
            return null;
        }
        try {
            List<String> keys = new DefaultProjectManager().getAllProjectKeys();
            if (keys.isEmpty()) {
                return null;
            }
            StringBuilder alt = new StringBuilder();
            for (String key : keys) {
                if (alt.length() > 0) alt.append('|');
                alt.append(Pattern.quote(key));
            }
            return Pattern.compile("\\b(?:" + alt + ")-\\d+\\b");
        } catch (RuntimeException e) {
            Logs.APP_LOG.warn("Could not read review project keys for linking", e);
            return null;
        }
    }
}
