/*
 * Runs a command-line tool: it resolves the application home and instance directories, builds a
 * custom class loader over the home's jars and classes, then looks the first argument up in a
 * command table and reflectively invokes that class's static main with the remaining arguments.
 * The loader is stored in a public static field and set as the thread's context loader before the
 * command class is loaded, so command code can reach it. mainImpl reports failure through its
 * return code, and main calls System.exit only when that code is nonzero.
 */
package com.evbevex.fisheye;

import com.evbevex.fisheye.boot.BootUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FishEyeCtl
{
    /**
     * Command words mapped to fully qualified class names, with "run" and "start" sharing one
     * class; names are resolved only at invocation, through the custom loader, so a missing class
     * shows up as an invocation error.
     */
    private static final Map<String, String> COMMANDS = new HashMap<>();

    static
    {
        COMMANDS.put("run", "com.evbevex.fisheye.ctl.Run");
        COMMANDS.put("start", "com.evbevex.fisheye.ctl.Run");
        COMMANDS.put("stop", "com.evbevex.fisheye.ctl.Stop");
        COMMANDS.put("fullscan", "com.evbevex.fisheye.ctl.Fullscan");
        COMMANDS.put("loadsvndump", "com.evbevex.fisheye.ctl.LoadSvnDump");
        COMMANDS.put("backup", "com.evbevex.fisheye.ctl.Backup");
        COMMANDS.put("restore", "com.evbevex.fisheye.ctl.Restore");
        COMMANDS.put("rescan", "com.evbevex.fisheye.ctl.Rescan");
        COMMANDS.put("scannow", "com.evbevex.fisheye.ctl.ScanNow");
        COMMANDS.put("reindex", "com.evbevex.fisheye.ctl.Reindex");
        COMMANDS.put("optimize", "com.evbevex.fisheye.ctl.Optimize");
        COMMANDS.put("svnrules", "com.evbevex.fisheye.ctl.VerifySvnSymbolicRules");
        COMMANDS.put("checkclass", "com.evbevex.fisheye.ctl.CheckClassLoader");
    }

    /**
     * Reused both as the toArray type argument and, through getClass(), as the String[] parameter
     * type when looking up main.
     */
    private static final String[] STRING_ARRAY = new String[0];
    /**
     * Null until mainImpl has built the loader.
     */
    public static FishEyeClassLoader CLASSLOADER = null;

    public static void main(String args[])
    {
        JavaVersionCheck.doJavaVersionCheck();
        // On a zero code main simply returns, so any non-daemon threads the command started keep
        // the process alive.
        int rc = mainImpl(args);
        if (rc != 0)
        {
            System.exit(rc);
        }
    }

    public static int mainImpl(String args[])
    {
        if (args.length == 0)
        {
            System.err.println("At least one argument required.");
            usage();
            return 1;
        }

        final List<String> arglist = Arrays.asList(args);


        File apphome = BootUtils.getAppHome();
        // Set before the loader is built so code loaded later can read it; a missing home only
        // warns here, but makeClassLoader exits if its lib subdirectory is absent.
        System.setProperty("fisheye.home", apphome.getPath());
        if (!apphome.isDirectory())
        {
            System.err.println("WARN: fisheye.home is not a directory (or not found): " + apphome.getAbsolutePath());
        }

        File fisheyeInst = BootUtils.getAppInstance();

        // check for appropriate encoding
        if (!defaultEncodingSupportsUnicode())
        {
            System.err.println("WARN: your default encoding (" + Charset.defaultCharset().displayName() + ") does not support unicode.");
            System.err.println("This is likely to cause problems if any of the filenames, branch names or tag names in one of your repositories contain unicode characters.");
            System.err.println("Update your locale settings or start with the -Dfile.encoding=UTF-8 option to avoid these problems.");
        }

        FishEyeClassLoader env;
        try
        {
            env = makeClassLoader(apphome, fisheyeInst);
        }
        catch (MalformedURLException e)
        {
            System.err.println("ERROR: problem loading jar: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
        CLASSLOADER = env;
        Thread.currentThread().setContextClassLoader(env);


        final String cmd = args[0];
        // Exact, case-sensitive lookup, done after the loader is built, so "Run" is reported as
        // unknown only after jar setup.
        final String mainClassName = COMMANDS.get(cmd);
        if (mainClassName == null)
        {
            System.err.println("Unknown command: " + cmd);
            usage();
            return 1;
        }

        // Drops the command word, so ["rescan","repo","1","5"] becomes ["repo","1","5"]; a lone
        // command gives an empty array.
        final String[] nextargs = arglist.subList(1, arglist.size()).toArray(STRING_ARRAY);
        try
        {
            Class clazz = env.loadClass(mainClassName);
            Method method = clazz.getMethod("main", STRING_ARRAY.getClass());
            // Wrapping in Object[] passes the array as the single String[] argument instead of
            // spreading it as varargs; the null receiver works because main is static.
            method.invoke(null, new Object[]{nextargs});
        }
        catch (InvocationTargetException e)
        {
            // The command's own main threw; other failures such as a missing class or no public
            // main fall through to the Throwable branch.
            System.err.println("ERROR: problem running command");
            e.printStackTrace();
            return 1;
        }
        catch (Throwable e)
        {
            System.err.println("ERROR: problem invoking main class: " + mainClassName);
            e.printStackTrace();
            return 1;
        }

        // Zero as soon as the command's main returns normally, whatever work it left running.
        return 0;
    }

    private static void usage()
    {
        System.err.println("Usage:");
        System.err.println(" fisheyectl COMMAND [options]");
        System.err.println("");
        System.err.println("Valid COMMANDs are:");
        System.err.println("");
        System.err.println(" run                           run Fisheye");
        System.err.println(" start                         start Fisheye (in the background)");
        System.err.println(" stop                          stop a running instance");
        System.err.println(" fullscan [repname ...]        perform a fullscan over one or more repositories");
        System.err.println(" rescan repname start end      perform a rescan over repository revisions");
        System.err.println(" reindex [repname ...]         perform a full reindex of one or more repositories");
        System.err.println(" optimize path,[path ...]      optimize one or more indexes");
        System.err.println(" backup [args]                 perform a backup of the system");
        System.err.println(" restore [args]                restore a backup");
        System.err.println(" scannow [-s] [repname ...]    performs a single scan of one or more repositories\n" +
                           "                               Specify -s for synchronous operation");
        System.err.println(" svnrules repname              verify symbolic rules on selected svn repository");
        System.err.println(" checkclass FQCN               load class and print out class .jar path\n");
    }

    /**
     * The parent is this class's loader, or the system loader when that is null; jars are added in
     * a fixed order: fisheye.jar, tools.jar, lib jars, WEB-INF/classes, then the instance lib.
     */
    public static FishEyeClassLoader makeClassLoader(File apphome, File fisheyeInst) throws MalformedURLException
    {
        ClassLoader parent = FishEyeCtl.class.getClassLoader();
        if (parent == null)
        {
            parent = ClassLoader.getSystemClassLoader();
        }

        File libdir = new File(apphome, "lib");
        if (!libdir.isDirectory())
        {
            System.err.println("ERROR: lib is not a directory (or not found): " + libdir.getAbsolutePath());
            // Ends the JVM here rather than throwing, so callers never see a loader without lib.
            System.exit(1);
        }

        FishEyeClassLoader cl = new FishEyeClassLoader(parent);

        // Add APPDIR/fisheye.jar
        cl.addJar(new File(apphome, "fisheye.jar"));
        // Add tools.jar
        addToolsJar(cl);
        // Add APPDIR/lib/*.jar
        cl.addJarsFromDir(libdir);
        // Add APPDIR/content/WEB-INF/classes
        cl.addURL(new File(apphome, "content/WEB-INF/classes").toURI().toURL());

        // Instance jars are added only when an instance directory exists and differs from home,
        // which avoids adding the same lib twice; a missing instance lib is skipped silently.
        if (fisheyeInst != null && !fisheyeInst.equals(apphome))
        {
            File instLibdir = new File(fisheyeInst, "lib");
            if (instLibdir.isDirectory())
            {
                // Add FISHEYEINST/lib/*.jar
                cl.addJarsFromDir(instLibdir);
            }
        }

        return cl;
    }

    /**
     * Probes lib/tools.jar for a java.home that is a JDK root and ../lib/tools.jar for a java.home
     * that is the jre inside a JDK; each file found is added, and none is added if neither exists.
     */
    private static void addToolsJar(FishEyeClassLoader cl)
            throws MalformedURLException
    {
        File javaHome = new File(System.getProperty("java.home"));

        File tools = new File(javaHome, "lib/tools.jar"); // jdk
        if (tools.isFile())
        {
            cl.addJar(tools);
        }
        tools = new File(javaHome, "../lib/tools.jar"); // jre inside a jdk
        if (tools.isFile())
        {
            cl.addJar(tools);
        }
    }

    /**
     * Returns false outright if the default charset cannot encode at all; otherwise a fresh
     * encoder tests the sample, so ISO-8859-1 covers the accented Latin but fails on Devanagari
     * and gives false, while UTF-8 gives true.
     */
    private static boolean defaultEncodingSupportsUnicode()
    {
        Charset defaultCharset = Charset.defaultCharset();
        String testUnicodeString = "abc\u00e1\u00df\u00e7\u0915\u0916\u0940";  // accented Latin and Devanagari characters
        if (defaultCharset.canEncode())
        {
            CharsetEncoder encoder = defaultCharset.newEncoder();
            return encoder.canEncode(testUnicodeString);
        }
        else
        {
            return false;
        }

    }

}
