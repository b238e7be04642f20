package com.evbevex.crucible.util;

/**
 * Static helpers the all-comments mail template reaches as "formatter".
 */
public class EmailAllCommentsFormatter {

    /**
     * Indents every line of a comment by depth levels of two spaces, for replies in plain text.
     */
    public static String indent(String text, int depth) {
        if (text == null) {
            return "";
        }
        StringBuilder pad = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            pad.append("  ");
        }
        return pad + text.replace("\n", "\n" + pad);
    }
}
