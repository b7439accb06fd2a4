/*
 * Fills a caller-owned one-element int array with the proxy port, read inside
 * AccessController.doPrivileged. HttpsClient.readProxyPort pre-fills the array with 0, so an
 * untouched slot means no port was configured.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class PortPropertyAction implements PrivilegedAction {
    private final int[] port;
    private final HttpsClient client;

    PortPropertyAction(HttpsClient client, int[] port) {
        this.client = client;
        this.port = port;
    }

    public Object run() {
        // The slot is written only when the first property exists. The value then comes from
        // Integer.getInteger, which gives 80 when its named property is absent or not a valid
        // integer.
        if (System.getProperty(decode("")) != null) {
            this.port[0] = Integer.getInteger(decode(""), 80).intValue();
        }
        return null;
    }

    // XOR-decodes an obfuscated string literal with a five-value key cycle
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            // The key depends on the position modulo five: position 3 uses key 23 and position 13
            // uses it again.
            switch (index % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 112;
                    break;
            }
            // The XOR result is cast back to char and stored at the same index.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
