package org.apache.lucene.search.highlight;

/**
 * Escapes the HTML markup characters of a text: &amp;, &lt;, &gt; and &quot;. Other characters,
 * non-ASCII ones included, are kept as they are, since pages are sent as UTF-8.
 */
public class SimpleHTMLEncoder2 implements Encoder {
    public String encodeText(String originalText) {
        return htmlEncode(originalText);
    }

    public static String htmlEncode(String plainText) {
        if (plainText == null || plainText.length() == 0) {
            return "";
        }
        StringBuffer result = new StringBuffer(plainText.length());
        for (int i = 0; i < plainText.length(); i++) {
            char ch = plainText.charAt(i);
            switch (ch) {
                case '"': result.append("&quot;"); break;
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                default: result.append(ch);
            }
        }
        return result.toString();
    }
}
