/*
 * Posts a setup form with a matching password pair and an invalid licence to the setup servlet,
 * which runs inside the web application context on an in-process Jetty server. It then checks both
 * the reply and what was written to config.xml. The app home is a temporary folder seeded from the
 * shipped src/main/home/config.xml, registered with AppConfig and loaded before the server starts.
 * A small web.xml maps only the setup servlet to /setup.
 */
package com.evbevex.fisheye.web.setup;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.web.jetty.FishEyeWebApplicationContext;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.LocalConnector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SetupServletTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aWrongLicenceIsRefusedAndThePageKept() throws Exception {
        File home = tmp.newFolder("home");
        File config = new File(home, "config.xml");
        IOHelper.copyStringToFile(IOHelper.copyFileToString(new File("src/main/home/config.xml")), config);
        AppConfig.overrideAppHome(home, home);
        // The configuration file is registered so that the servlet saves into this copy, which is
        // reloaded and checked afterwards.
        AppConfig.setConfigurationFile(config);
        RootConfig cfg = new RootConfig();
        cfg.load(config);
        AppConfig.resetConfig(cfg);

        File webXml = new File(home, "web.xml");
        IOHelper.copyStringToFile("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
                + "<servlet><servlet-name>setup</servlet-name><servlet-class>" + SetupServlet.class.getName() + "</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>setup</servlet-name><url-pattern>/setup</url-pattern></servlet-mapping></web-app>", webXml);
        Server server = new Server();
        LocalConnector local = new LocalConnector();
        server.addConnector(local);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        server.setHandler(contexts);
        FishEyeWebApplicationContext ctx = new FishEyeWebApplicationContext(contexts, new File("src/main/webapp").getAbsolutePath(), "/");
        // The custom descriptor replaces the webapp's own web.xml, so only the setup servlet is
        // deployed, while pages and resources still come from src/main/webapp.
        ctx.setDescriptor(webXml.getPath());
        ctx.setTempDirectory(tmp.newFolder("work"));
        server.start();
        try {
            String form = "passedfirst=true&password=abcd&password2=abcd&felicense=NOT-A-LICENCE";
            String page = local.getResponses("POST /setup HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                    + "Content-Length: " + form.length() + "\r\n\r\n" + form);
            assertTrue(page, page.startsWith("HTTP/1.1 200"));
            assertTrue(page, page.contains("The license key you have entered is invalid"));
            // The form page is shown again with the entered key kept in its text area.
            assertTrue(page, page.contains(">NOT-A-LICENCE</textarea>"));
        } finally {
            server.stop();
        }
        // the password is kept, the licence is not
        RootConfig saved = new RootConfig();
        saved.load(config);
        assertTrue(saved.getAdminConfig().verifyAdminPassword("abcd"));
        assertFalse(saved.getConfig().getLicense().isSetFisheye());
        // The in-memory config is also expected to be left without a licence.
        assertTrue(cfg.getLicense() == null);
    }
}
