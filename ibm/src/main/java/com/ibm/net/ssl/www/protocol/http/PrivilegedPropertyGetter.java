/*
 * Reads one system property, whose name comes from decodeString, as a PrivilegedAction so that it
 * can run under AccessController.doPrivileged. run returns the property value, or null when the
 * property is unset, because null is passed as the default.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class PrivilegedPropertyGetter implements PrivilegedAction {
    public Object run() {
        return System.getProperty(decodeString(""), null);
    }

    private static String decodeString(String s) {
        char[] cs = s.toCharArray();
        int length = cs.length;
        int i = 0;
        // XOR each character with a key that repeats every five positions
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 101;
                    break;
            }
            cs[i] = (char)(cs[i] ^ key);
            i++;
        } while (i < length);
        return new String(cs);
    }
}
