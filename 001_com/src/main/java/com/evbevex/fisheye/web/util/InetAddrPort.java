package com.evbevex.fisheye.web.util;

/**
 * A bind address written as "host:port", ":port" or "port"; without a host it is 0.0.0.0 (all
 * interfaces).
 */
public class InetAddrPort {

    public static final String ANY_HOST = "0.0.0.0";

    private final String host;
    private final int port;

    /**
     * @throws NumberFormatException if the port is not a number
     */
    public InetAddrPort(String spec) {
        String s = spec.trim();
        int colon = s.lastIndexOf(':');
        String h = colon < 0 ? "" : s.substring(0, colon).trim();
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        host = h.length() == 0 ? ANY_HOST : h;
        port = Integer.parseInt(s.substring(colon + 1).trim());
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String toString() {
        return host + ":" + port;
    }
}
