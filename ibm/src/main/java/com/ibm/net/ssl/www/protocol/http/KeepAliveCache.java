package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Idle keep-alive connections by URL host, port and socket factory.
 * A connection taken out is no longer idle.
 */

public class KeepAliveCache {
    private Hashtable idle = new Hashtable();

    public synchronized ResponseCallback get(URL url, Object factory) {
        return (ResponseCallback) idle.remove(key(url, factory));
    }

    public synchronized void put(URL url, Object factory, ResponseCallback client) {
        idle.put(key(url, factory), client);
    }

    private static Vector key(URL url, Object factory) {
        Vector key = new Vector();
        key.addElement(url.getHost().toLowerCase());
        key.addElement(Integer.valueOf(url.getPort() == -1 ? url.getDefaultPort() : url.getPort()));
        key.addElement(factory);
        return key;
    }
}
