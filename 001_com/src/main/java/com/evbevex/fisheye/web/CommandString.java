/*
 * Parses a comma-separated command such as "rss,feedmax=30,norecurse". Empty parts are skipped and
 * each part is split at its first '='. The first part without '=' becomes the command word. Every
 * bare word, the command word included, is also stored as a parameter with an empty value.
 * toString rebuilds the text with keys in first-seen order. A bare word other than the command
 * word comes back as "norecurse=".
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.util.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The "~word,key=value,key=value" part of a URL path.
 */
public class CommandString {
    private final String commandWord;
    private final MultiMap<String, String> params;

    public CommandString(String s) {
        String word = null;
        // Insertion order is kept so toString writes parameters in the order they were parsed.
        params = new MultiMap<String, String>(new LinkedHashMap());
        for (String part : s.split(",")) {
            if (part.length() == 0) continue;
            int eq = part.indexOf('=');
            if (eq < 0) {
                if (word == null) word = part;
                params.add(part, "");
            } else {
                // Only the first '=' splits, so "a=b=c" gives key "a" the value "b=c".
                params.add(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        commandWord = word;
    }

    public CommandString(String commandWord, MultiMap<String, String> params) {
        this.commandWord = commandWord;
        this.params = params;
    }

    public String getCommandWord() {
        return commandWord;
    }

    public String getCommandParam(String key) {
        Collection<String> vals = params.get(key);
        // Returns the first value stored for the key, or null when there is none.
        return vals == null || vals.isEmpty() ? null : vals.iterator().next();
    }

    public List<String> getCommandParams(String key) {
        Collection<String> vals = params.get(key);
        return vals == null ? null : new ArrayList<String>(vals);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (commandWord != null) buf.append(commandWord);
        for (String key : params.keySet()) {
            // The command word is already at the front, so its own empty-valued entry is not
            // written again.
            if (key.equals(commandWord)) continue;
            for (String val : params.get(key)) {
                if (buf.length() > 0) buf.append(',');
                buf.append(key).append('=').append(val);
            }
        }
        return buf.toString();
    }
}
