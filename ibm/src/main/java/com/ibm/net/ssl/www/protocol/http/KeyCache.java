package com.ibm.net.ssl.www.protocol.http;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Connection keys by key string. Keys under one string differ by
 * their parent path; the newest comes first.
 */

class KeyCache {
    private Hashtable keys = new Hashtable();

    /**
     * Returns the first key whose parent path begins the given path,
     * or the first key at all when the path is null.
     */

    synchronized ConnectionKey get(String key, String path) {
        Vector list = (Vector) keys.get(key);
        if (list == null)
            return null;
        for (int i = 0; i < list.size(); i++) {
            ConnectionKey k = (ConnectionKey) list.elementAt(i);
            if (path == null || k.path == null || path.startsWith(k.path))
                return k;
        }
        return null;
    }

    synchronized void put(String key, ConnectionKey value) {
        Vector list = (Vector) keys.get(key);
        if (list == null) {
            list = new Vector();
            keys.put(key, list);
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            String p = ((ConnectionKey) list.elementAt(i)).path;
            if (p == null ? value.path == null : p.equals(value.path))
                list.removeElementAt(i);
        }
        list.insertElementAt(value, 0);
    }

    synchronized void remove(String key, ConnectionKey value) {
        Vector list = (Vector) keys.get(key);
        if (list != null)
            list.removeElement(value);
    }
}
