/*
 * Holds the gutter HTML, inline style and CSS class that a line decorator gives for one line
 * number, so that a view can set a line with setLineno() and then read the three values for that
 * line.
 */
package com.evbevex.fisheye.vis;

import com.atlassian.fisheye.ui.filedecoration.LineDecorator;
import com.evbevex.fisheye.logging.Logs;

public class Gutter {

    private final LineDecorator decorator;

    private String currentHtml;
    private String currentStyle;
    private String currentClass;

    public Gutter(LineDecorator decorator) {
        this.decorator = decorator;

    }

    /**
     * The defaults are reset first, so a decorator failure is logged and any value not yet fetched
     * stays at its default instead of keeping the previous line's value.
     */
    public void setLineno(int lineno) {
        currentHtml = "&nbsp;";
        currentClass = null;
        currentStyle = null;
        try {
            currentHtml = decorator.getGutterInnerHtml(lineno);
            currentStyle = decorator.getGutterStyle(lineno);
            currentClass = decorator.getGutterClass(lineno);
        } catch (Exception e) {
            Logs.APP_LOG.warn("problem getting gutter for line " + lineno, e);
        }
    }


    public String getCurrentHtml() {
        return currentHtml;
    }

    public String getCurrentStyle() {
        return currentStyle;
    }

    public String getCurrentClass() {
        return currentClass;
    }
}
