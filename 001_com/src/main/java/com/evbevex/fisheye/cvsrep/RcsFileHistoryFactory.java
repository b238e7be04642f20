package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.Path;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads the history and change tree of one RCS file.
 */
public class RcsFileHistoryFactory {

    public static class Result {
        private final RcsFileHistory history;
        private final ChangeTree tree;
        private final RCSParser parser;

        Result(RcsFileHistory history, ChangeTree tree, RCSParser parser) {
            this.history = history;
            this.tree = tree;
            this.parser = parser;
        }

        public RcsFileHistory getHistory() {
            return history;
        }

        public ChangeTree getTree() {
            return tree;
        }

        public RCSParser getParser() {
            return parser;
        }
    }

    public static Result getFileHistory(String sourceName, File rcsFile, Path path, Charset charset)
            throws IOException, RCSParser.ParseException {
        RCSParser parser = new RCSParser(rcsFile);
        return parser.buildHistory(sourceName, path, charset);
    }
}
