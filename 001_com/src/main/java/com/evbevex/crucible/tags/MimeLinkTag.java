/*
 * Simple tag that writes a link to src, titled with the file name. The link shows the file inline
 * as an image when the configured MIME map reports an image type for the lower-cased file name,
 * and shows the text View File otherwise. A missing src or file name produces an HTML comment
 * instead of a link.
 */
package com.evbevex.crucible.tags;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.net.FileNameMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class MimeLinkTag extends SimpleTagSupport {
    private String fileName;
    private String src;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void doTag() throws JspException {
        try {
            JspWriter out = getJspContext().getOut();

            if (StringUtil.nullOrEmpty(src) || StringUtil.nullOrEmpty(fileName)) {
                out.print("<!-- Error: null or empty src or fileName. -->");
                return;
            }

            FileNameMap fnm = AppConfig.getsConfig().getRawMimeMap();
            // Lower-casing means names that differ only in case, such as PHOTO.JPG and photo.jpg,
            // get the same content type.
            String mime = fnm.getContentTypeFor(fileName.toLowerCase());

            out.print("<a href='" + ExpressionUtil.urlEncode(src) + "' title='" + ExpressionUtil.escapeString(fileName) + "'>");
            // A null type for an unrecognised name falls through to the text link.
            if (mime != null && mime.startsWith("image")) {
                out.print("<img src='" + ExpressionUtil.urlEncode(src) + "' alt='Source Image: " + ExpressionUtil.escapeString(fileName) + "'/>");
            } else {
                out.print("View File");
            }
            out.print("</a>");
            return;
        }
        catch (Exception e) {
            throw new JspException("MimeLinkTag: " + e.getMessage());
        }
    }
}
