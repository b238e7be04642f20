/*
 * Exits the JVM with status 1 when java.version is missing or starts with "1.6" or "1.7"; values
 * like "1.8.0_202" or "17.0.2" pass.
 */
package com.evbevex.fisheye;

public class JavaVersionCheck
{
    public static void doJavaVersionCheck()
    {
        // check java version
        String javaVersion = System.getProperty("java.version");

        if (javaVersion == null || javaVersion.matches("1\\.[67].*"))
        {
            System.err.println("Fisheye/Crucible requires Java 1.8 or greater. Your version is " + javaVersion + ".");
            System.err.println("Please download and install a recent Java distribution from http://www.java.com/download/");
            System.exit(1);
        }
    }
}
