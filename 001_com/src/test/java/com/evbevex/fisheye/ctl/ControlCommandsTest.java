/*
 * Runs the control command-line tools through their mainImpl methods, each of which returns 0 on
 * success and 1 on failure. setUp points the application home and config file at a new temporary
 * folder and switches on test mode. Tests write a config whose control port is a free port. They
 * take the InstanceLock and start a ShutdownService to act as a running instance, then call Stop,
 * Fullscan, ScanNow, Rescan, Restore or CheckClassLoader. Some tests replace System.out, and
 * tearDown puts the original stream back.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.util.Zipper;
import com.evbevex.fisheye.web.util.InetAddrPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ControlCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File inst;
    /**
     * The original stream is kept when the test object is created, so tearDown can restore it.
     */
    private final PrintStream out = System.out;

    @Before
    public void setUp() throws Exception {
        inst = tmp.newFolder("inst");
        AppConfig.overrideAppHome(inst, inst);
        AppConfig.setConfigurationFile(new File(inst, "config.xml"));
        AppConfig.setTestMode();
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    /**
     * Binding port 0 lets the system pick a free port, which is read and then released for the
     * service to bind.
     */
    private int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    private void writeConfig(int port) throws Exception {
        // The control-bind port written here is the one the commands read to reach the running
        // instance.
        IOHelper.copyStringToFile("<config xmlns=\"http://www.evbevex.com/fisheye/config-1\" version=\"1.0\" control-bind=\"127.0.0.1:"
                + port + "\"/>", AppConfig.getConfigurationFile());
    }

    @Test
    public void stopEndsTheRunningInstance() throws Exception {
        int port = freePort();
        writeConfig(port);
        // The first acquire succeeds, and the held lock is what marks an instance as running.
        InstanceLock lock = InstanceLock.acquireLock();
        assertNotNull(lock);
        ShutdownService service = new ShutdownService(new InetAddrPort("127.0.0.1:" + port), lock);
        service.start();
        // a second instance is refused while the first holds the lock
        assertNull(InstanceLock.acquireLock());

        // Stop takes no arguments and finds the service from the config. After it returns 0, the
        // service is stopped and the lock can be taken again.
        assertEquals(0, Stop.mainImpl(new String[0]));
        assertTrue(service.isStopped());
        InstanceLock again = InstanceLock.acquireLock();
        assertNotNull(again);
        again.release();
    }

    @Test
    public void commandsFailWithoutARunningInstanceOrForUnknownRepositories() throws Exception {
        int port = freePort();
        writeConfig(port);
        // No service is listening and no lock is held, so Fullscan returns 1.
        assertEquals(1, Fullscan.mainImpl(new String[]{"rep"}));

        InstanceLock lock = InstanceLock.acquireLock();
        ShutdownService service = new ShutdownService(new InetAddrPort("127.0.0.1:" + port), lock);
        service.start();
        try {
            // The commands' output is thrown away to keep the test log quiet.
            System.setOut(new PrintStream(new ByteArrayOutputStream()));
            // Unknown repository names make ScanNow and Rescan return 1, but they must not stop
            // the instance.
            assertEquals(1, ScanNow.mainImpl(new String[]{"-s", "nosuchrep"}));
            assertEquals(1, Rescan.mainImpl(new String[]{"nosuchrep"}));
            assertFalse(service.isStopped());
        } finally {
            // The service is shut down even if an assertion fails.
            service.shutdown();
        }
    }

    @Test
    public void restoreGivesBackTheBackedUpData() throws Exception {
        File data = AppConfig.getDataDir();
        data.mkdirs();
        IOHelper.copyStringToFile("saved", new File(data, "data0.bin"));
        IOHelper.copyStringToFile("<config/>", AppConfig.getConfigurationFile());
        File backup = new File(tmp.getRoot(), "backup.zip");
        // The backup zip holds config.xml and the data directory under var/data, which is the
        // layout Restore reads back.
        Zipper zipper = new Zipper(null);
        zipper.add(new Path("config.xml"), AppConfig.getConfigurationFile());
        zipper.add(new Path("var/data"), data);
        OutputStream os = new FileOutputStream(backup);
        zipper.zip(os);

        // After the backup, data0.bin is changed and extra.bin is added; a correct restore has to
        // undo both.
        IOHelper.copyStringToFile("changed", new File(data, "data0.bin"));
        IOHelper.copyStringToFile("new", new File(data, "extra.bin"));

        // refused while an instance runs
        InstanceLock lock = InstanceLock.acquireLock();
        // While the lock is held, Restore returns 1; the lock is then released so the next call
        // can run.
        assertEquals(1, Restore.mainImpl(new String[]{"-f", backup.getPath()}));
        lock.release();

        // Restore replaces the data directory instead of merging into it: data0.bin gets back
        // "saved", the later extra.bin is gone, and config.xml gets back its backed-up text.
        assertEquals(0, Restore.mainImpl(new String[]{"-f", backup.getPath()}));
        assertEquals("saved", IOHelper.copyFileToString(new File(data, "data0.bin")));
        assertFalse(new File(data, "extra.bin").exists());
        assertEquals("<config/>", IOHelper.copyFileToString(AppConfig.getConfigurationFile()));
    }

    @Test
    public void restoreFromADamagedBackupKeepsTheData() throws Exception {
        File data = AppConfig.getDataDir();
        data.mkdirs();
        IOHelper.copyStringToFile("keep", new File(data, "data0.bin"));
        File bad = new File(tmp.getRoot(), "bad.zip");
        // The backup file is not a zip, so Restore fails and data0.bin must keep "keep".
        IOHelper.copyStringToFile("not a zip", bad);

        assertEquals(1, Restore.mainImpl(new String[]{"-f", bad.getPath()}));
        assertEquals("keep", IOHelper.copyFileToString(new File(data, "data0.bin")));
    }

    @Test
    public void checkClassNamesTheJar() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        // For a class it can find, CheckClassLoader prints the jar it came from (here the Lucene
        // core jar) and returns 0; for an unknown class it returns 1.
        assertEquals(0, CheckClassLoader.mainImpl(new String[]{"org.apache.lucene.index.IndexWriter"}));
        assertTrue(buf.toString(), buf.toString().contains("lucene-core-2.4.1.jar"));
        assertEquals(1, CheckClassLoader.mainImpl(new String[]{"no.such.Clazz"}));
    }
}
