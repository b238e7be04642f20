package com.evbevex.fisheye.util;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class XmlbeansUtil {

    private static final String INDENT = "    ";

    /**
     * Puts a line break and the indentation for the given depth in front of a newly added element,
     * so the saved document stays readable.
     */
    public static void placeOnNewLine(XmlObject obj, int depth) {
        XmlCursor cursor = obj.newCursor();
        try {
            StringBuilder sb = new StringBuilder("\n");
            for (int i = 0; i < depth; i++) {
                sb.append(INDENT);
            }
            cursor.insertChars(sb.toString());
        } finally {
            cursor.dispose();
        }
    }
}
