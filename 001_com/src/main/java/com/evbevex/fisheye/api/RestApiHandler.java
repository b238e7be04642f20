/*
 * Renders API responses as XML and reads request parameters by name. parseCommand turns the
 * request path into a command name, and the parameter getters convert values and record bad ones
 * in the error list. The write methods print elements and attributes, with names passed through
 * sanitizeName and values XML-escaped. Array brackets produce no markup here; only array members
 * become elements.
 */
package com.evbevex.fisheye.api;

import com.evbevex.fisheye.util.ISO8601DateHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RestApiHandler extends BaseApiHandler {
    /**
     * Maps URL command names to handler method names; names not found here are used as given.
     */
    private static final Map<String,String> COMMAND_MAP = new HashMap<String,String>();
    static {
        COMMAND_MAP.put("repositories","listRepositories");
        COMMAND_MAP.put("paths","listPaths");
        COMMAND_MAP.put("revision","getRevision");
        COMMAND_MAP.put("pathHistory","listPathHistory");
        COMMAND_MAP.put("changeset","getChangeset");
        COMMAND_MAP.put("changesetBounds","getChangesetBounds");
        COMMAND_MAP.put("changesets","listChangesets");
        COMMAND_MAP.put("query","query");
        COMMAND_MAP.put("tags","listTagsForRevision");
    }
    
    public String parseCommand() throws IOException {
        String pi = context.getPathInfo();
        if ( pi==null ) {
            sendError("no command specified");
            // Null tells the caller that the error response has already been sent.
            return null;
        }

        // Example: /changesets loses its slash and maps to listChangesets, /query maps to query,
        // and an unknown /foo passes through as foo.
        if ( pi.startsWith("/") ) pi = pi.substring(1);

        String trans = COMMAND_MAP.get(pi);
        if ( trans!=null ) pi = trans;
        
        return pi;
    }

    /**
     * Lists every parameter as name=[values], one per line.
     */
    public String debugParams() {
        StringBuilder b = new StringBuilder();
        Map<String,String[]> params = context.getParameterMap();
        for ( String k : params.keySet() ) {
            b.append(k).append("=").append(Arrays.asList(params.get(k)));
            b.append("\n");
        }
        return b.toString();
    }

    public String getStringParam(int pos, String name) {
        // Looked up by name only; null when absent.
        String v = context.getParameter(name);
        return v;
    }

    public Long getDateParam(int pos, String name) {
        // Returns epoch milliseconds. A missing value and a malformed one both give null, but only
        // the malformed case is logged and added to the error list.
        String v = context.getParameter(name);
        if (v == null) return null;
        try {
            return ISO8601DateHelper.parse(v).getTime();
        } catch (ISO8601DateHelper.InvalidDateException e) {
            ApiImplementation.logApiException(e);
            mErrorMessages.add("parameter '" + name + "' was not a date: " + e.getMessage());
            return null;
        }
    }

    public Long getLongParam(int pos, String name) {
        String v = context.getParameter(name);
        if (v == null) return null;
        try {
            // A value such as 12x fails here and is reported as not a long/integer.
            return new Long(v);
        } catch (NumberFormatException e) {
            ApiImplementation.logApiException(e);
            mErrorMessages.add("parameter '" + name +"' was not a long/integer: " + e.getMessage());
            return null;
        }
    }

    public void openArrayMember(String name) {
        name = sanitizeName(name);
        out.print("<");
        out.print(name);
        out.println(">");
    }

    public void closeArrayMember(String name) {
        name = sanitizeName(name);
        out.print("</");
        out.print(name);
        out.println(">");
    }

    /**
     * XML output needs no wrapper for arrays, so these four hooks print nothing.
     */
    public void openArray() {
    }

    public void closeArray() {
    }

    public void openArrayValue() {
    }

    public void closeArrayValue() {
    }

    /**
     * An open tag is split in two so attributes can go between the halves: openStruct0("rev")
     * prints <rev, writeTextAttribute adds name="value", and then either openStruct1 prints > for
     * children closed later by closeStruct, or closeStruct0 prints /> to close the element empty.
     */
    public void openStruct0(String name) {
        name = sanitizeName(name);
        out.print("<");
        out.print(name);
    }

    public void openStruct1() {
        out.print(">");
    }

    public void closeStruct0(String name) {
        out.print("/>");
    }

    public void closeStruct(String name) {
        name = sanitizeName(name);
        out.print("</");
        out.print(name);
        out.println(">");
    }

    protected void closeResponse() {
        out.println("</response>");
    }

    protected void openResponse() {
        // No newline follows the opening tag, unlike the closing one.
        out.print("<response>");
    }

    public void writeTextValue(String value) throws IOException {
        out.print("<string>");
        xmlEscape(out,value);
        out.println("</string>");
    }

    public void writeBooleanValue(boolean value) {
        out.print("<boolean>");
        out.print(value ? "true" : "false");
        out.println("</boolean>");
    }

    public void writeTextMember(String name, String value) throws IOException {
        writeMember(name, value);
    }

    public void writeTextAttribute(String name, String value) throws IOException {
        writeAttribute(name,value);
    }

    public void writeBooleanAttribute(String name, boolean value) throws IOException {
        writeAttribute(name,value ? "true" : "false");
    }

    public void writeDateAttribute(String name, long value) throws IOException {
        writeAttribute(name, ISO8601DateHelper.toIsoDate(value));
    }

    public void writeDateMember(String name, long value) throws IOException {
        writeMember(name, ISO8601DateHelper.toIsoDate(value));
    }

    public void writeIntAttribute(String name, int value) throws IOException {
        writeAttribute(name,Integer.toString(value));
    }

    public void writeIntMember(String name, int value) throws IOException {
        writeMember(name,Integer.toString(value));
    }

    private void writeAttribute(String name, String value) throws IOException {
        name = sanitizeName(name);
        out.print(" ");
        out.print(name);
        out.print("=\"");
        xmlEscape(out,value);
        out.print("\"");
    }

    private void writeMember(String name, String value) throws IOException {
        // Unlike array members, no newline is printed after a member element.
        name = sanitizeName(name);
        out.write("<");
        out.write(name);
        out.write(">");
        xmlEscape(out,value);
        out.write("</");
        out.write(name);
        out.write(">");
    }


    /**
     * Copies the name only at the first bad character. The first character must be a letter or
     * underscore, and later ones may also be digits, hyphens or dots, so "1st name" becomes
     * "_st_name". An empty name comes back unchanged.
     */
    private static String sanitizeName(String columnName) {
        // replaces characters not allowed in an XML name with '_'
        StringBuffer sb = null;
        for (int i = 0; i < columnName.length(); i++) {
            char c = columnName.charAt(i);
            boolean okay = i == 0 ? Character.isLetter(c) || c == '_' : Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
            if (!okay) {
                if (sb == null)
                    sb = new StringBuffer(columnName);
                sb.setCharAt(i, '_');
            }
        }
        return sb == null ? columnName : sb.toString();
    }

    protected void writeError(String msg) throws IOException {
        // Written on its own after sendError, with no response element around it.
        out.write("<error>");
        xmlEscape(out, msg);
        out.write("</error>");
    }
}
