package com.evbevex.fisheye.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes everything written to it on to each of its clients, in the order they were added.
 */
public class DuplicatingOutputStream extends OutputStream {

    public interface Client {
        void write(int b) throws IOException;

        void write(byte[] b, int off, int len) throws IOException;
    }

    private final List<Client> clients = new ArrayList<Client>();

    public void addClient(Client client) {
        clients.add(client);
    }

    public void write(int b) throws IOException {
        for (Client c : clients) {
            c.write(b);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (Client c : clients) {
            c.write(b, off, len);
        }
    }
}
