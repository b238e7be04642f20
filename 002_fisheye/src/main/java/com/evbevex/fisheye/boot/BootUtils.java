package com.evbevex.fisheye.boot;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Finds the application home and the instance directory for the launcher: the system properties
 * fisheye.home / fisheye.inst first, then the environment (FISHEYE_HOME / FISHEYE_INST), and for
 * the home, the folder the launcher jar lies in.
 */
public class BootUtils
{
    public static File getAppHome()
    {
        String home = System.getProperty("fisheye.home");
        if (home == null || home.length() == 0)
        {
            home = System.getenv("FISHEYE_HOME");
        }
        if (home != null && home.length() > 0)
        {
            return new File(home).getAbsoluteFile();
        }
        File jarDir = getLauncherDir();
        return jarDir != null ? jarDir : new File(".").getAbsoluteFile();
    }

    /**
     * @return the instance directory, or null when none is given (the server then uses the app home)
     */
    public static File getAppInstance()
    {
        String inst = System.getProperty("fisheye.inst");
        if (inst == null || inst.length() == 0)
        {
            inst = System.getenv("FISHEYE_INST");
            if (inst != null && inst.length() > 0)
            {
                System.setProperty("fisheye.inst", inst);
            }
        }
        if (inst == null || inst.length() == 0)
        {
            return null;
        }
        return new File(inst).getAbsoluteFile();
    }

    private static File getLauncherDir()
    {
        CodeSource source = BootUtils.class.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null)
        {
            return null;
        }
        try
        {
            File location = new File(source.getLocation().toURI());
            return location.isFile() ? location.getParentFile() : null;
        }
        catch (URISyntaxException e)
        {
            return null;
        }
    }
}
