package com.ibm.net.ssl.www.protocol.http;

import java.util.Hashtable;

/**
 * The name=value and name="value" parameters of an authentication
 * header. Names are matched without regard to case.
 */

class AuthContext {
    private Hashtable params = new Hashtable();

    AuthContext(String header) {
        int i = 0;
        int eq;
        while ((eq = header.indexOf('=', i)) != -1) {
            String name = header.substring(i, eq).trim();
            // a scheme word before the first pair is not part of the name
            name = name.substring(name.lastIndexOf(' ') + 1);
            String value;
            int end;
            if (eq + 1 < header.length() && header.charAt(eq + 1) == '"') {
                end = header.indexOf('"', eq + 2);
                if (end == -1)
                    end = header.length();
                value = header.substring(eq + 2, end);
                end = header.indexOf(',', end);
            } else {
                end = header.indexOf(',', eq + 1);
                value = header.substring(eq + 1, end == -1 ? header.length() : end).trim();
            }
            params.put(name.toLowerCase(), value);
            if (end == -1)
                break;
            i = end + 1;
        }
    }

    String getParam(String name) {
        return (String) params.get(name.toLowerCase());
    }
}
