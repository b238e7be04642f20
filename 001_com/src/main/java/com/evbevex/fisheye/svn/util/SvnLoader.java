package com.evbevex.fisheye.svn.util;

import com.evbevex.fisheye.config1.SvnConfigType;
import com.evbevex.fisheye.logging.Logs;

import org.tigris.subversion.javahl.SVNClient;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;

/**
 * Makes Subversion available as a repository type. The client is svnkit's pure-Java
 * org.tigris.subversion.javahl, so there is no native library to load: this registers the
 * file://, http(s):// and svn:// access methods.
 */
public class SvnLoader {

    private static boolean loaded = false;

    public static synchronized void setup(SvnConfigType config) {
        if (loaded) {
            return;
        }
        FSRepositoryFactory.setup();
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        loaded = true;
        Logs.APP_LOG.info("Subversion client: " + SVNClient.version());
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }
}
