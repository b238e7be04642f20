/*
 * Loads a Subversion dump file into the cache of one configured svn repository, and does so only
 * while no instance is running. mainImpl checks the arguments and then takes the instance lock, so
 * a running server cannot be using the cache at the same time. It then loads the configuration,
 * picks the repository by name, builds and starts its engine, and hands the file to the engine's
 * scanner. The engine is stopped and the lock released however the load ends; every failure prints
 * one message and returns 1.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.svn.SvnRepositoryConfig;
import com.evbevex.fisheye.svn.SvnRepositoryEngine;
import com.evbevex.fisheye.svn.util.SvnLoader;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * loadsvndump repname dumpfile: reads a Subversion dump file (as svnadmin dump writes it) into the
 * cache of an svn repository of the config, the revisions going through the same path as a scan.
 * The instance must be stopped.
 */
public class LoadSvnDump extends BaseCommand {

    /**
     * main exits only on a nonzero code; on success it simply returns.
     */
    public static void main(String[] args) {
        int rc = mainImpl(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    public static int mainImpl(String[] args) {
        List<String> argList = new LinkedList<String>(Arrays.asList(args));
        // The arguments are copied into a mutable LinkedList that handleCommonArguments works on;
        // the size check after it counts what is left, which must be exactly the repository name
        // and the dump path.
        if (!handleCommonArguments(argList, System.err)) {
            return 1;
        }
        if (argList.size() != 2) {
            System.err.println("Usage: loadsvndump repname dumpfile");
            return 1;
        }
        String name = argList.get(0);
        // Made absolute so the error and success messages show the full path.
        File dumpFile = new File(argList.get(1)).getAbsoluteFile();
        if (!dumpFile.isFile()) {
            System.err.println("No such dump file: " + dumpFile);
            return 1;
        }
        // A null lock means another process holds the instance lock, which this command treats as
        // a running instance.
        InstanceLock lock = InstanceLock.acquireLock();
        if (lock == null) {
            System.err.println("FishEye is running; stop it before loading a dump");
            return 1;
        }
        setupLogging(false);
        try {
            RootConfig rootConfig = AppConfig.getsConfig();
            rootConfig.load(AppConfig.getConfigurationFile());
            ConfigDocument.Config config = rootConfig.getConfig();
            RepositoryType rep = null;
            // The loop does not break, so if several svn repositories share the name, the last one
            // wins; a non-svn repository with that name is ignored and leads to the "No Subversion
            // repository" message.
            for (RepositoryType r : config.getRepositoryArray()) {
                if (r.getName().equals(name) && r.isSetSvn()) {
                    rep = r;
                }
            }
            if (rep == null) {
                System.err.println("No Subversion repository named " + name);
                return 1;
            }
            // SvnLoader is set up from the svn section of the config before the engine is created
            // from the repository and the repository defaults.
            SvnLoader.setup(config.getSvnConfig());
            SvnRepositoryEngine engine = (SvnRepositoryEngine) new SvnRepositoryConfig(rep, config.getRepositoryDefaults()).createRepositoryEngine();
            engine.start(false);
            // The finally stops the engine even when loadDump throws; the exception then reaches
            // the outer catch, which prints only its message.
            try {
                engine.getScanner().loadDump(dumpFile);
            } finally {
                engine.stop();
            }
            System.out.println("Loaded " + dumpFile + " into " + name);
            return 0;
        } catch (Exception e) {
            System.err.println("Loading the dump failed: " + e.getMessage());
            return 1;
        } finally {
            // Every return after the lock was acquired, including failures, passes through this
            // release.
            lock.release();
        }
    }
}
