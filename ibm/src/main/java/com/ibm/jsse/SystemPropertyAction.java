/*
 * Reads the debug system property inside a PrivilegedAction, so the static initializers of the
 * other two classes can run it under doPrivileged with this code's own permissions.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction
{
    /**
     * Reads the debug system property.
     *
     * @return Object
     */
    public Object run()
    {
        // Returns null when the property is unset, and both callers check for null before
        // comparing.
        return System.getProperty(decode(""));
    }
    
    /**
     * XOR-decodes a string constant with a five-character repeating key.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
