/*
 * A dropdown entry whose text and value are fixed while selected and disabled can be changed after
 * construction. The shorter constructors chain to the four-argument one and use the text as the
 * value.
 */
package com.evbevex.fisheye.web;

/**
 * One entry of a chart page dropdown: the text shown, the value sent, and its selected and
 * disabled states.
 */
public class ChartOption {
    private final String text;
    private final String value;
    private boolean selected;
    private boolean disabled;

    public ChartOption(String text) {
        // An unselected, enabled entry whose value equals its text.
        this(text, false, false);
    }

    public ChartOption(String text, boolean selected, boolean disabled) {
        this(text, selected, disabled, text);
    }

    /**
     * Here value is the last argument, after the two flags.
     */
    public ChartOption(String text, boolean selected, boolean disabled, String value) {
        this.text = text;
        this.selected = selected;
        this.disabled = disabled;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
