/*
 * Resolves one fully qualified class name without initializing it and prints where its code came
 * from. It returns 0 when the class is found and 1 on bad usage or an unknown class.
 */
package com.evbevex.fisheye.ctl;

import java.net.URL;
import java.security.CodeSource;

/**
 * Loads the named class and prints where it was loaded from.
 */
public class CheckClassLoader {

    public static void main(String[] args) {
        int rc = mainImpl(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    public static int mainImpl(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: checkclass FQCN");
            return 1;
        }
        // The thread's context loader is preferred, and this class's own loader is used when the
        // thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = CheckClassLoader.class.getClassLoader();
        }
        Class c;
        try {
            // Passing false means the class's static initializers do not run.
            c = Class.forName(args[0], false, loader);
        } catch (ClassNotFoundException e) {
            System.out.println("Class not found: " + args[0]);
            return 1;
        }
        CodeSource source = c.getProtectionDomain().getCodeSource();
        URL location = source != null ? source.getLocation() : null;
        // When there is no code source or location, the .class resource is looked up instead, e.g.
        // java/lang/String.class for java.lang.String. If that is also null, the bootstrap class
        // path is reported.
        if (location == null) {
            location = loader.getResource(args[0].replace('.', '/') + ".class");
        }
        System.out.println(args[0] + " loaded from " + (location != null ? location : "the bootstrap class path"));
        return 0;
    }
}
