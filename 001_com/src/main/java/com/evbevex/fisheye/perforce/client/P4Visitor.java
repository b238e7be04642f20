package com.evbevex.fisheye.perforce.client;

import java.io.InputStream;

/**
 * Callbacks of the p4 client. A visitor reports its own failure by throwing VisitorException,
 * which reaches the caller of the client method unchanged.
 */
public interface P4Visitor {

    class VisitorException extends RuntimeException {
        public VisitorException(Throwable cause) {
            super(cause);
        }
    }

    interface ProcessOutputVisitor {
        void visit(P4Process p4Process, InputStream is, String encoding) throws VisitorException;
    }

    interface LabelVisitor {
        void visit(P4Label label) throws VisitorException;
    }

    interface FileVisitor {
        void visit(P4FileSpec fileSpec) throws VisitorException;
    }
}
