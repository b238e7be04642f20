/*
 * Supplies the inner HTML, style and CSS class of each line's gutter.
 */
package com.atlassian.fisheye.ui.filedecoration;

public interface LineDecorator {
    String getGutterInnerHtml(int lineno);

    String getGutterStyle(int lineno);

    String getGutterClass(int lineno);
}
