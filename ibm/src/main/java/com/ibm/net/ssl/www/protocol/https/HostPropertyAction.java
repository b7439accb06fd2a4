/*
 * Reads the proxy host system property under AccessController.doPrivileged, so the code calling
 * HttpsClient needs no permission to read properties. HttpsClient.readProxyHost treats an empty
 * result the same as an unset one, and createSocket uses this value only when no proxy host was
 * passed in.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class HostPropertyAction implements PrivilegedAction {
    private final HttpsClient client;

    HostPropertyAction(HttpsClient client) {
        this.client = client;
    }

    public Object run() {
        // The property name comes from decode. An unset property gives null here.
        return System.getProperty(decode(""));
    }

    // XOR-decodes an obfuscated string literal with a five-value key cycle
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            // The key depends on the position modulo five: position 8 gives 8 % 5 = 3 and uses key
            // 117.
            switch (index % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 96;
                    break;
            }
            // The char is replaced in place, so the array holds the finished text once the loop
            // ends.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
