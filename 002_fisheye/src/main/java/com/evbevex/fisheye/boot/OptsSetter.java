/*
 * Builds a JVM options string from environment variables and prints it on standard output. It
 * starts from FISHEYE_OPTS, adds a default heap limit unless one is already there or a veto is
 * set, and appends a Byteman agent option when requested.
 */
package com.evbevex.fisheye.boot;

import com.evbevex.fisheye.JavaVersionCheck;

/**
 * By default, there are the following names expected in the environment
 * <ul>
 * <li><var>FISHEYE_OPTS</var>, what we're changing</li>
 * <li><var>FISHEYE_DONT_OVERRIDE</var>, the 'veto'. anything at all works here</li>
 * </ul>
 */
public class OptsSetter
{
    static final String MAX_HEAP = "-Xmx1024m";

    public static void main(String[] args)
    {
        JavaVersionCheck.doJavaVersionCheck();
        String fisheyeOpts = System.getenv("FISHEYE_OPTS");
        String fisheyeDontOverride = System.getenv("FISHEYE_DONT_OVERRIDE");

        String opts = new OptsSetter().updateOpts(fisheyeOpts, fisheyeDontOverride);
        System.out.println(opts);
    }

    /**
     * A null FISHEYE_OPTS with no veto yields " -Xmx1024m", with its leading space; "-Xmx2g" is
     * left unchanged because any "-Xmx" substring counts, and any non-null veto, even empty, skips
     * the default.
     */
    public String updateOpts(String optsValue, String fisheyeDontOverride)
    {
        String newValue = optsValue != null ? optsValue : "";

        if (fisheyeDontOverride == null && !newValue.contains("-Xmx"))
        {
            newValue += " " + MAX_HEAP;
        }

        newValue = appendBytemanOpts(newValue);
        return newValue;
    }

    private String appendBytemanOpts(String optsValue)
    {
        // set up the Byteman malarkey if necessary
        String newOptsValue = optsValue;

        String loadByteman = System.getenv("FISHEYE_LOAD_BYTEMAN");
        String bytemanScript = System.getenv("FISHEYE_BYTEMAN_SCRIPT");
        String fisheyeHome = System.getenv("FISHEYE_HOME");

        // Needs a non-empty FISHEYE_HOME to build the jar path; with home H and script S the
        // suffix is " -javaagent:H/tools/byteman/lib/byteman.jar=listener:true,script:S", and
        // without a script the ",script:" part is omitted.
        if (loadByteman != null && !loadByteman.isEmpty())
        {
            if (fisheyeHome == null || fisheyeHome.isEmpty())
            {
                System.err.println("OptsSetter: FISHEYE_HOME environment variable not set -- will not set Byteman opts");
                return newOptsValue;
            }

            newOptsValue += " -javaagent:" + fisheyeHome + "/tools/byteman/lib/byteman.jar=listener:true";
            if (bytemanScript != null && !bytemanScript.isEmpty())
            {
                newOptsValue += ",script:" + bytemanScript;
            }
        }

        return newOptsValue;
    }
}
