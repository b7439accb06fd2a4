package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;

/**
 * Base of an HTTP client connection. The response stream calls
 * complete() when the whole response has been read, and abort()
 * when the connection cannot be used again.
 */

public class ResponseCallback {
    /**
     * Idle keep-alive connections.
     */

    protected static KeepAliveCache connectionCache = new KeepAliveCache();

    protected boolean keepAlive;

    /**
     * Set when this connection came out of the cache.
     */

    protected boolean cached;

    protected String host;

    protected int port;

    protected URL url;

    protected Socket socket;

    /**
     * Stream for the request lines, set once connected.
     */

    protected PrintStream out;

    protected int getDefaultPort() {
        return 80;
    }

    protected Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }

    protected void initialize() throws IOException {
        socket = createSocket(host, port);
        connect();
    }

    public void connect() throws IOException {
        out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, HttpEncoding.charsetName);
    }

    public boolean isConnected() {
        return out != null;
    }

    /**
     * Hands this idle connection back to the cache.
     */

    protected void onClose() {
        connectionCache.put(url, null, this);
    }

    public void complete() throws IOException {
        if (keepAlive)
            onClose();
        else
            abort();
    }

    public void abort() throws IOException {
        socket.close();
    }
}
