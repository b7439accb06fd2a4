package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/**
 * Opens a plain socket to the client's proxy. An unknown proxy host
 * fails at once, in the constructor.
 */

class ProxySocketAction implements PrivilegedExceptionAction {
    private final InetAddress proxy;
    private final int port;

    ProxySocketAction(HttpsClient client) throws IOException {
        this.proxy = InetAddress.getByName(HttpsClient.proxyHostOf(client));
        this.port = HttpsClient.proxyPortOf(client);
    }

    public Object run() throws IOException {
        return new Socket(this.proxy, this.port);
    }
}
