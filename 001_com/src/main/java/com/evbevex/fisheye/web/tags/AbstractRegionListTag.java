package com.evbevex.fisheye.web.tags;

import com.evbevex.fisheye.syntax.Region;
import com.evbevex.fisheye.syntax.RegionList;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * A tag writing text as HTML with its regions marked up: a region with an "href" property becomes
 * a link, any other region a span of the class {@link #getSpanClass} gives it (none for null).
 * Regions nest; a region overlapping an earlier one without being inside it is left out.
 */
public abstract class AbstractRegionListTag extends SimpleTagSupport {

    protected abstract String getSpanClass(Region region);

    protected void outputRegion(String text, RegionList regions, int start, int end) throws IOException {
        output(getJspContext().getOut(), text, regions.asList(), 0, start, end);
    }

    /**
     * @return the index of the first region not written
     */
    private int output(JspWriter out, String text, List<Region> regions, int i, int start, int end) throws IOException {
        int pos = start;
        while (i < regions.size()) {
            Region r = regions.get(i);
            if (r.getStart() >= end) break;
            i++;
            if (r.getStart() < pos || r.getEnd() > end) continue;
            out.print(ExpressionUtil.escapeString(text.substring(pos, r.getStart())));
            String href = r.getProperty("href");
            String cls = href == null ? getSpanClass(r) : null;
            if (href != null) {
                out.print("<a href=\"" + ExpressionUtil.escapeString(href) + "\">");
            } else if (cls != null) {
                out.print("<span class=\"" + ExpressionUtil.escapeString(cls) + "\">");
            }
            i = output(out, text, regions, i, r.getStart(), r.getEnd());
            if (href != null) {
                out.print("</a>");
            } else if (cls != null) {
                out.print("</span>");
            }
            pos = r.getEnd();
        }
        out.print(ExpressionUtil.escapeString(text.substring(pos, end)));
        return i;
    }
}
