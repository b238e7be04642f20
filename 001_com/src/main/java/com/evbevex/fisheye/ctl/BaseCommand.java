package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.web.util.InetAddrPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;

import org.apache.xmlbeans.XmlOptions;

/**
 * What the ctl commands share: logging setup, the common command-line options and talking to a
 * running instance over its control port.
 */
public class BaseCommand {

    protected static void setupLogging(boolean debug) {
        Logs.configure(AppConfig.getLogDir(), debug);
    }

    /**
     * Takes the common options out of the list: --debug, --noslurp and --config FILE. Anything else
     * starting with "-" is reported on err and gives false.
     */
    protected static boolean handleCommonArguments(List<String> args, PrintStream err) {
        for (Iterator<String> i = args.iterator(); i.hasNext();) {
            String arg = i.next();
            if (arg.equals("--debug")) {
                i.remove();
                setupLogging(true);
            } else if (arg.equals("--noslurp")) {
                i.remove();
                AppConfig.noSlurp = true;
            } else if (arg.equals("--config")) {
                i.remove();
                if (!i.hasNext()) {
                    err.println("--config needs a file name");
                    return false;
                }
                AppConfig.setConfigurationFile(new File(i.next()).getAbsoluteFile());
                i.remove();
            } else if (arg.startsWith("-")) {
                err.println("Unknown option: " + arg);
                return false;
            }
        }
        return true;
    }

    /**
     * The control-bind setting of the instance's config.xml, without loading the rest of it.
     */
    protected static String getControlBind() {
        String bind = null;
        File configFile = AppConfig.getConfigurationFile();
        if (configFile.isFile()) {
            try {
                bind = RootConfig.parseDocument(configFile, new XmlOptions()).getConfig().getControlBind();
            } catch (Exception e) {
                Logs.APP_LOG.warn("problem reading " + configFile + ": " + e.getMessage());
            }
        }
        return bind != null ? bind : RootConfig.DEFAULT_CONTROL_BIND;
    }

    /**
     * Sends one command (its words separated by tabs) to the control port of the running instance
     * and copies the reply to out. True when the instance answered OK.
     */
    protected static boolean sendCommand(List<String> command, PrintStream out) throws IOException {
        InetAddrPort bind = new InetAddrPort(getControlBind());
        String host = bind.getHost().equals("0.0.0.0") ? "127.0.0.1" : bind.getHost();
        Socket socket = new Socket(InetAddress.getByName(host), bind.getPort());
        try {
            Writer w = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            StringBuilder line = new StringBuilder();
            for (String word : command) {
                if (line.length() > 0) {
                    line.append('\t');
                }
                line.append(word);
            }
            w.write(line.append('\n').toString());
            w.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String reply;
            String last = null;
            while ((reply = in.readLine()) != null) {
                out.println(reply);
                last = reply;
            }
            return ShutdownService.OK.equals(last);
        } finally {
            socket.close();
        }
    }

    /**
     * Runs a command on the running instance; 1 when it failed or no instance answered.
     */
    protected static int runRemote(List<String> command) {
        try {
            return sendCommand(command, System.out) ? 0 : 1;
        } catch (IOException e) {
            System.err.println("Could not contact FishEye on control port " + getControlBind() + ": " + e.getMessage());
            return 1;
        }
    }
}
