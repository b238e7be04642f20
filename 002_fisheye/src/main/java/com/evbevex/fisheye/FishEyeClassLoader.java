package com.evbevex.fisheye;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * The class loader the commands run in: the server jar, the jars of the app home's lib folder and
 * the web application's classes.
 */
public class FishEyeClassLoader extends URLClassLoader
{
    public FishEyeClassLoader(ClassLoader parent)
    {
        super(new URL[0], parent);
    }

    public void addURL(URL url)
    {
        super.addURL(url);
    }

    public void addJar(File jar) throws MalformedURLException
    {
        if (jar.isFile())
        {
            addURL(jar.toURI().toURL());
        }
    }

    public void addJarsFromDir(File dir) throws MalformedURLException
    {
        File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars == null)
        {
            return;
        }
        // sorted so the same home gives the same class path on every start
        Arrays.sort(jars);
        for (File jar : jars)
        {
            addJar(jar);
        }
    }
}
