/*
 * Body tag that buffers its body, runs a regex replace-all over it, optionally repeats until the
 * text stops changing, and prints the result to the enclosing writer in place of the body.
 */
package com.evbevex.crucible.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * replaces text after outputting it with a result of regex -> replace.
 */
public class RegExTag extends BodyTagSupport {

    private String regex;
    private String replace;
    private boolean iterate = false;

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getReplace() {
        return replace;
    }

    public void setReplace(String replace) {
        // Each literal backslash followed by n in the attribute becomes a real newline, so a\nb
        // yields two lines.
        this.replace = replace.replaceAll("\\\\n", "\n");
    }

    public boolean isIterate() {
        return iterate;
    }

    public void setIterate(boolean iterate) {
        this.iterate = iterate;
    }

    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() throws JspException {
        String oldContent = bodyContent.getString();
        String newContent = oldContent.replaceAll(regex, replace);

        if (iterate) {
            // Repeats until a pass changes nothing: regex aa with replace a turns aaaa into aa,
            // then a, then stops, so the rule must settle for the loop to end.
            while (!oldContent.equals(newContent)) {
                oldContent = newContent;
                newContent = oldContent.replaceAll(regex, replace);
            }
        }
        bodyContent.clearBody();

        try {
            bodyContent.getEnclosingWriter().print(newContent);
            return SKIP_BODY;
        }
        catch (Exception e) {
            throw new JspException("RegExTag: " + e.getMessage());
        }
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }
}
