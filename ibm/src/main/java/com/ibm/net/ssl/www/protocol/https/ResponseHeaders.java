package com.ibm.net.ssl.www.protocol.https;

import java.util.Vector;

/**
 * Header fields of a response, as name/value pairs in arrival order.
 */

public class ResponseHeaders {
    private Vector names = new Vector();

    private Vector values = new Vector();

    public synchronized void add(String name, String value) {
        names.addElement(name);
        values.addElement(value);
    }
}
