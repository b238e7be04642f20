package com.evbevex.fisheye.ctl;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Sends "reindex" with its arguments to the running instance's control port.
 */
public class Reindex extends BaseCommand {

    public static void main(String[] args) {
        int rc = mainImpl(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    public static int mainImpl(String[] args) {
        List<String> command = new LinkedList<String>(Arrays.asList(args));
        command.add(0, "reindex");
        return runRemote(command);
    }
}
