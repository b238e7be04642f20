/*
 * Checks how a bind string splits into host and port: a bare or colon-led port binds all
 * interfaces, an IPv6 host is written in brackets, and an empty port fails to parse.
 */
package com.evbevex.fisheye.web.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InetAddrPortTest {

    @Test
    public void parsesBindStrings() {
        InetAddrPort hp = new InetAddrPort("127.0.0.1:8060");
        assertEquals("127.0.0.1", hp.getHost());
        assertEquals(8060, hp.getPort());
        assertEquals("0.0.0.0", new InetAddrPort("8059").getHost());
        assertEquals(8059, new InetAddrPort(":8059").getPort());
        assertEquals("::1", new InetAddrPort("[::1]:8060").getHost());
    }

    @Test(expected = NumberFormatException.class)
    public void rejectsMissingPort() {
        new InetAddrPort("localhost:");
    }
}
