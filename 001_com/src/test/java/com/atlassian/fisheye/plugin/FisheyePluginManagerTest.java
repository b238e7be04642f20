/*
 * Tests FisheyePluginManager end to end. Each test writes plugin jars that hold only an
 * atlassian-plugin.xml descriptor into a temporary folder. It then builds a manager whose
 * directory loader hands those jars to OSGi plugin and bundle factories over a Felix container,
 * and calls init before checking anything. setUp puts a Spring StaticApplicationContext holding an
 * EventManager and a ServletModuleManager into SpringContext's static field. Plugin listeners and
 * servlets therefore land in the same beans that the test publishes events to and serves requests
 * through. tearDown clears that field again.
 */
package com.atlassian.fisheye.plugin;

import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.atlassian.event.EventManager;
import com.atlassian.fisheye.event.CommitEventImpl;
import com.atlassian.plugin.PluginStateStore;
import com.atlassian.plugin.descriptors.servlet.ServletModuleManager;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.factories.PluginFactory;
import com.atlassian.plugin.loaders.DirectoryPluginLoader;
import com.atlassian.plugin.loaders.PluginLoader;
import com.atlassian.plugin.osgi.container.felix.FelixOsgiContainerManager;
import com.atlassian.plugin.osgi.container.impl.DefaultPackageScannerConfiguration;
import com.atlassian.plugin.osgi.factory.OsgiBundleFactory;
import com.atlassian.plugin.osgi.factory.OsgiPluginFactory;
import com.atlassian.plugin.osgi.hostcomponents.HostComponentProvider;
import com.atlassian.plugin.servlet.ServletModuleContainerServlet;
import com.evbevex.fisheye.config.SpringContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.StaticApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FisheyePluginManagerTest {
    /**
     * Listener class named by the plugin descriptors; the plugin framework creates the instance,
     * so what it receives goes to a synchronized static list that setUp empties before each test.
     */
    public static class CommitListener implements EventListener {
        static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

        public void handleEvent(Event event) {
            events.add(event);
        }

        public Class[] getHandledEventClasses() {
            return new Class[]{CommitEventImpl.class};
        }
    }

    /**
     * Prints "hello " followed by the request's path info, so the servlet test sees which path
     * reached the plugin servlet: a request for /hello/there answers "hello /hello/there".
     */
    public static class HelloServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("hello " + req.getPathInfo());
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Field contextField;
    private EventManager eventManager;

    @Before
    public void setUp() throws Exception {
        // Beans are registered by class and created by the context itself; refresh must come
        // before getBean, or the context has no instances to hand out.
        StaticApplicationContext ctx = new StaticApplicationContext();
        ctx.registerSingleton("eventManager", EventManager.class);
        ctx.registerSingleton("servletModuleManager", ServletModuleManager.class);
        ctx.refresh();
        eventManager = (EventManager) ctx.getBean("eventManager");
        // SpringContext keeps its context in a private static field; setting it by reflection
        // makes SpringContext.getComponent and the plugin modules see this context, and because
        // the field is static, tearDown has to null it again.
        contextField = SpringContext.class.getDeclaredField("context");
        contextField.setAccessible(true);
        contextField.set(null, ctx);
        CommitListener.events.clear();
    }

    @After
    public void tearDown() throws Exception {
        contextField.set(null, null);
    }

    /**
     * A jar with a single entry at atlassian-plugin.xml, the descriptor name OsgiPluginFactory is
     * given in newManager; the module classes named in the descriptor are not packed into the jar.
     */
    private void writePluginJar(File jar, String descriptor) throws Exception {
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry("atlassian-plugin.xml"));
        out.write(descriptor.getBytes("UTF-8"));
        out.closeEntry();
        out.close();
    }

    /**
     * Each call builds a fresh plugin event manager, a Felix container rooted at the temporary
     * folder and a directory loader; only the state store is shared from outside, which is how two
     * managers in one test see the same enabled and disabled state.
     */
    private FisheyePluginManager newManager(File dir, PluginStateStore store) {
        PluginEventManager pem = new PluginEventManager();
        FelixOsgiContainerManager cm = new FelixOsgiContainerManager(tmp.getRoot(), new DefaultPackageScannerConfiguration(), new HostComponentProvider(), pem);
        List<PluginFactory> factories = Arrays.<PluginFactory>asList(new OsgiPluginFactory("atlassian-plugin.xml", cm), new OsgiBundleFactory(cm));
        List<PluginLoader> loaders = Arrays.<PluginLoader>asList(new DirectoryPluginLoader(dir, factories, pem));
        return new FisheyePluginManager(store, loaders, new FisheyeModuleDescriptorFactory(), pem);
    }

    @Test
    public void listenerPluginIsLoadedEnabledReceivesEventsAndIsDisabled() throws Exception {
        File dir = tmp.newFolder("user");
        // The later count of one module descriptor shows that the unknown-module element is left
        // out, rather than the whole plugin failing to load.
        writePluginJar(new File(dir, "listener.jar"),
                "<atlassian-plugin key='test.listener' name='Listener' plugins-version='2'>"
                        + "<plugin-info><version>1.0</version></plugin-info>"
                        + "<listener key='commits' class='" + CommitListener.class.getName() + "'/>"
                        + "<unknown-module key='x'/>"
                        + "</atlassian-plugin>");
        PluginStateStore store = new PluginStateStore();
        FisheyePluginManager pm = newManager(dir, store);
        pm.init();

        assertTrue(pm.isPluginEnabled("test.listener"));
        assertEquals(1, pm.getPlugin("test.listener").getModuleDescriptors().size());
        // Event 12 arrives while the plugin is enabled; after disablePlugin, event 13 does not, so
        // the count stays at 1.
        eventManager.publishEvent(new CommitEventImpl("rep", "12"));
        assertEquals(1, CommitListener.events.size());
        assertEquals("12", ((CommitEventImpl) CommitListener.events.get(0)).getChangeSetId());

        pm.disablePlugin("test.listener");
        eventManager.publishEvent(new CommitEventImpl("rep", "13"));
        assertEquals(1, CommitListener.events.size());

        // the disabled state is kept: a new manager over the same store leaves it disabled
        FisheyePluginManager pm2 = newManager(dir, store);
        pm2.init();
        assertFalse(pm2.isPluginEnabled("test.listener"));
        // Enabling through the second manager registers the listener again, so event 14 raises the
        // count to exactly 2; the first manager's disabled listener adds nothing.
        pm2.enablePlugin("test.listener");
        eventManager.publishEvent(new CommitEventImpl("rep", "14"));
        assertEquals(2, CommitListener.events.size());
        pm2.shutdown();
    }

    @Test
    public void brokenPluginJarIsSkippedAndOthersLoad() throws Exception {
        File dir = tmp.newFolder("user");
        // The broken plugin names a listener class that does not exist; the manager must skip that
        // plugin and still load the good one, so getPlugins holds just one.
        writePluginJar(new File(dir, "a-broken.jar"), "<atlassian-plugin key='broken'><listener key='l' class='no.such.Listener'/></atlassian-plugin>");
        writePluginJar(new File(dir, "b-good.jar"), "<atlassian-plugin key='good'><listener key='l' class='" + CommitListener.class.getName() + "'/></atlassian-plugin>");
        FisheyePluginManager pm = newManager(dir, new PluginStateStore());
        pm.init();
        assertEquals(1, pm.getPlugins().size());
        assertTrue(pm.isPluginEnabled("good"));
    }

    /** A request to the plugin servlet container for the path, as the web application maps it; the answer's text or error code. */
    private String serve(final ServletModuleManager manager, final String path) throws Exception {
        final StringWriter body = new StringWriter();
        // One-element array so the anonymous handler can record the sendError status; 0 means no
        // error was sent.
        final int[] error = new int[1];
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                // Only getPathInfo and getMethod give answers; every other request method yields
                // null.
                return m.getName().equals("getPathInfo") ? path : m.getName().equals("getMethod") ? "GET" : null;
            }
        });
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletResponse.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("sendError")) {
                    error[0] = (Integer) args[0];
                }
                // Every getWriter call wraps the same StringWriter, so whatever the servlet prints
                // ends up in one body.
                return m.getName().equals("getWriter") ? new PrintWriter(body) : null;
            }
        });
        // Anonymous subclass that hands the container the test's manager directly.
        new ServletModuleContainerServlet() {
            protected ServletModuleManager getServletModuleManager() {
                return manager;
            }
        }.service(req, resp);
        // A sent error code wins over the body, so a 404 comes back as the text "404".
        return error[0] != 0 ? String.valueOf(error[0]) : body.toString();
    }

    @Test
    public void servletPluginIsServedUnderItsPatternWhileEnabled() throws Exception {
        File dir = tmp.newFolder("user");
        writePluginJar(new File(dir, "servlet.jar"),
                "<atlassian-plugin key='test.servlet' name='Servlet' plugins-version='2'>"
                        + "<servlet key='hello' class='" + HelloServlet.class.getName() + "'><url-pattern>/hello/*</url-pattern></servlet>"
                        + "</atlassian-plugin>");
        FisheyePluginManager pm = newManager(dir, new PluginStateStore());
        pm.init();
        // The servlet module registered into the ServletModuleManager of setUp's context, fetched
        // back here through SpringContext.
        ServletModuleManager manager = (ServletModuleManager) SpringContext.getComponent("servletModuleManager");
        assertEquals("hello /hello/there", serve(manager, "/hello/there"));
        assertEquals("404", serve(manager, "/other"));
        pm.disablePlugin("test.servlet");
        assertEquals("404", serve(manager, "/hello/there"));
    }
}
