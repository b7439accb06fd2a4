package com.ibm.net.ssl.www.protocol.http;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Creates converters by charset name. Kind 1 is char to byte,
 * the only kind there is; any other kind gives null.
 */

class CharsetRegistry {

    static Object newDefaultConverter(int kind) {
        return kind == 1 ? new CharToByteEncoder(Charset.defaultCharset().newEncoder()) : null;
    }

    static Object newConverter(int kind, String charsetName) throws UnsupportedEncodingException {
        Charset charset;
        try {
            charset = Charset.forName(charsetName);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(charsetName);
        }
        if (!charset.canEncode())
            throw new UnsupportedEncodingException(charsetName);
        return kind == 1 ? new CharToByteEncoder(charset.newEncoder()) : null;
    }
}
