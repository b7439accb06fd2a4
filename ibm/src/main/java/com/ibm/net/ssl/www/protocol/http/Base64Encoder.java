/*
 * Each chunk is encoded whole with java.util.Base64 at four characters per three bytes. A 57-byte
 * chunk therefore gives 57 / 3 × 4 = 76 characters, with no padding because 57 is a multiple of 3.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 encoder: 3-byte atoms, 57 bytes (76 characters) a line.
 */

class Base64Encoder extends StreamEncoder {
    protected int getLineLength() {
        return 3;
    }

    protected int getBufferSize() {
        return 57;
    }

    protected void writeChunk(OutputStream out, byte[] data, int offset, int len) throws IOException {
        out.write(Base64.getEncoder().encode(Arrays.copyOfRange(data, offset, offset + len)));
    }
}
