/*
 * Runs the control launcher's mainImpl in-process and checks its exit codes and output. With no
 * command or an unknown one, it expects usage text on stderr. For a known command, it expects the
 * command class to be found in a jar of the home's lib folder and to run under FishEyeClassLoader.
 * Setup points fisheye.home at a temporary folder with an empty lib and captures System.err.
 * tearDown restores stderr and clears both properties so that later tests see neither.
 */
package com.evbevex.fisheye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FishEyeCtlTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldErr;
    private File home;

    @Before
    public void setUp() throws Exception
    {
        home = tmp.newFolder("home");
        new File(home, "lib").mkdirs();
        System.setProperty("fisheye.home", home.getPath());
        oldErr = System.err;
        // Autoflush is on, so err holds everything written before an assertion reads it.
        System.setErr(new PrintStream(err, true, "UTF-8"));
    }

    @After
    public void tearDown()
    {
        System.setErr(oldErr);
        System.clearProperty("fisheye.home");
        System.clearProperty("fisheye.check");
    }

    @Test
    public void missingOrUnknownCommandGivesUsage()
    {
        assertEquals(1, FishEyeCtl.mainImpl(new String[0]));
        assertTrue(err.toString().contains("Valid COMMANDs are:"));
        // The buffer is cleared so the second check sees only the output of the unknown command.
        err.reset();
        assertEquals(1, FishEyeCtl.mainImpl(new String[]{"frobnicate"}));
        assertTrue(err.toString().contains("Unknown command: frobnicate"));
        assertTrue(err.toString().contains("Valid COMMANDs are:"));
    }

    @Test
    public void commandClassIsLoadedFromTheHomeLib() throws Exception
    {
        // a command class that exists only in a jar of the home's lib folder
        File src = tmp.newFolder("src");
        File pkg = new File(src, "com/evbevex/fisheye/ctl");
        pkg.mkdirs();
        File java = new File(pkg, "CheckClassLoader.java");
        Files.write(java.toPath(), ("package com.evbevex.fisheye.ctl;\n"
                + "public class CheckClassLoader {\n"
                + "  public static void main(String[] args) {\n"
                + "    System.setProperty(\"fisheye.check\", args[0] + \"@\" + CheckClassLoader.class.getClassLoader().getClass().getSimpleName());\n"
                + "  }\n}\n").getBytes(StandardCharsets.UTF_8));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The class is compiled at run time so that it is absent from the test class path and can
        // only be loaded from lib/cmd.jar. javac returns 0 on success.
        assertEquals(0, javac.run(null, null, null, "-d", src.getPath(), java.getPath()));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(home, "lib/cmd.jar"))))
        {
            // The entry path must match the package so the class loader can find the class by its
            // name.
            jar.putNextEntry(new JarEntry("com/evbevex/fisheye/ctl/CheckClassLoader.class"));
            jar.write(Files.readAllBytes(new File(pkg, "CheckClassLoader.class").toPath()));
            jar.closeEntry();
        }

        // The command name checkclass is expected to reach CheckClassLoader. Its main stores its
        // argument and the simple name of its loader in fisheye.check, which is read back here
        // because main returns nothing.
        assertEquals(0, FishEyeCtl.mainImpl(new String[]{"checkclass", "java.lang.String"}));
        assertEquals("java.lang.String@FishEyeClassLoader", System.getProperty("fisheye.check"));
    }
}
