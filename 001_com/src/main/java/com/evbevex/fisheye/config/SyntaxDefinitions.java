/*
 * Finds syntax definitions by file name across an ordered list of directories, caches them, and
 * uses them to split content into regions. getSyntaxDefinitionForFile turns a path's extension
 * into a lower-case definition name, and getByFileName looks that name up in the cache or loads it
 * from the first directory that holds such a file. getRegionsForFile pairs the chosen definition
 * with the regions it produces. Misses are cached too, in a map guarded by the object's lock.
 */
package com.evbevex.fisheye.config;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.syntax.SyntaxDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The syntax definitions (*.def) of the syntax dirs, the first dir first. A file is highlighted
 * with the definition named after its extension (Foo.java: java.def); others pass through.
 */
public class SyntaxDefinitions {
    /**
     * Carries the definition that was used along with its regions, so a caller can tell when
     * PASS_THRU applied.
     */
    public static class ParseResult {
        private final SyntaxDefinition syntaxDefinition;
        private final RegionList regions;

        public ParseResult(SyntaxDefinition syntaxDefinition, RegionList regions) {
            this.syntaxDefinition = syntaxDefinition;
            this.regions = regions;
        }

        public SyntaxDefinition getSyntaxDefinition() {
            return syntaxDefinition;
        }

        public RegionList getRegions() {
            return regions;
        }
    }

    private final List<File> dirs;
    private final Map<String, SyntaxDefinition> loaded = new HashMap<String, SyntaxDefinition>();

    public SyntaxDefinitions(List<File> dirs) {
        this.dirs = dirs;
    }

    /**
     * Null when no dir holds a readable definition of that name.
     */
    public synchronized SyntaxDefinition getByFileName(String name) {
        // containsKey is used rather than a null check on get, because a stored null records a
        // miss and must not start a new search.
        if (loaded.containsKey(name)) {
            return loaded.get(name);
        }
        SyntaxDefinition def = null;
        // The first directory with a plain file of that name wins. Later directories are not tried
        // even when that file fails to load.
        for (File dir : dirs) {
            File f = new File(dir, name);
            if (f.isFile()) {
                def = load(f);
                break;
            }
        }
        // The result is cached even when it is null, so a broken or absent definition is not
        // looked up again for the life of this object.
        loaded.put(name, def);
        return def;
    }

    private static SyntaxDefinition load(File f) {
        List<String> errors = new LinkedList<String>();
        try {
            // Definitions are read as UTF-8 whatever the platform encoding is.
            Reader in = new InputStreamReader(new FileInputStream(f), "UTF-8");
            try {
                SyntaxDefinition def = SyntaxDefinition.parse(in, errors);
                // Any reported error throws the definition away, even when parse returned one.
                if (errors.isEmpty()) {
                    return def;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // I/O errors go into the same list, so they are logged the same way as parse errors.
            errors.add(e.getMessage());
        }
        for (String error : errors) {
            Logs.APP_LOG.warn("error in syntax definition " + f + ": " + error);
        }
        return null;
    }

    public SyntaxDefinition getSyntaxDefinitionForFile(String fileName) {
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        // This needs a dot after the last slash with at least one character before it. For
        // "a/Foo.JAVA", dot is 5 and slash is 1, giving "java.def". For "src/.cvsignore", dot is 4
        // and slash is 3, so 4 > 4 fails and the file passes through.
        if (dot > slash + 1) {
            SyntaxDefinition def = getByFileName(fileName.substring(dot + 1).toLowerCase() + ".def");
            if (def != null) {
                return def;
            }
        }
        return SyntaxDefinition.PASS_THRU;
    }

    public ParseResult getRegionsForFile(String fileName, CharSequence content) {
        SyntaxDefinition def = getSyntaxDefinitionForFile(fileName);
        return new ParseResult(def, def.getRegions(content));
    }
}
