/*
 * Reads one system property inside AccessController.doPrivileged, so the lookup runs with this
 * class's own permissions instead of those of every caller on the stack.
 * HttpsClient.readCipherSuites splits the returned value into the cipher suites it enables on the
 * SSL socket. A null or empty value makes the socket keep its own default suites.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class CipherSuitesAction implements PrivilegedAction {
    private final HttpsClient client;

    CipherSuitesAction(HttpsClient client) {
        this.client = client;
    }

    public Object run() {
        // Returns null when the property is not set, and HttpsClient treats that as having no
        // override. The property name is built by decode.
        return System.getProperty(decode(""));
    }

    // XOR-decodes an obfuscated string literal with a five-value key cycle
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            // The key cycles by character position: position 7 gives 7 % 5 = 2 and uses key 15,
            // and the cycle starts again at every fifth character.
            switch (index % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 127;
                    break;
            }
            // The XOR runs on the int value of the char, and the cast back keeps its low 16 bits.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
