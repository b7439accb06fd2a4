/*
 * Encodes an input stream onto an output stream in buffer-sized chunks. Subclasses supply buffer
 * size, line length and writeChunk, and may override the open, startChunk, newLine and finish
 * hooks. encodeStream splits each chunk into line-length pieces for writeChunk and stops after the
 * first short chunk. The Repeat variants also end every chunk with newLine. The byte-array and
 * String forms wrap the data in a ByteArrayInputStream.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class StreamEncoder {
    protected PrintStream out;

    protected abstract int getLineLength();

    protected abstract int getBufferSize();

    /**
     * Creates the PrintStream that the default newLine writes to, so open must run before newLine;
     * both encode loops call it first.
     */
    protected void open(OutputStream out) throws IOException {
        this.out = new PrintStream(out);
    }

    protected void finish(OutputStream out) throws IOException {
    }

    protected void startChunk(OutputStream out, int inputLen) throws IOException {
    }

    protected void newLine(OutputStream out) throws IOException {
        this.out.println();
    }

    protected abstract void writeChunk(OutputStream out, byte[] data, int offset, int len) throws IOException;

    /**
     * Fills data one byte at a time until it is full or the stream ends, returning the count; 0
     * means the stream was already at its end.
     */
    protected int readChunk(InputStream in, byte[] data) throws IOException {
        for (int i = 0; i < data.length; i++) {
            int c = in.read();
            if (c == -1)
                return i;
            data[i] = (byte)c;
        }

        return data.length;
    }

    public void encodeStream(InputStream in, OutputStream out) throws IOException {
        byte[] data = new byte[getBufferSize()];
        open(out);
        int len;
        // Example with buffer size 6, line length 4 and 8 input bytes: the first chunk gives
        // writeChunk(0,4), writeChunk(4,2) and newLine; the second chunk of 2 gives
        // writeChunk(0,2) and then breaks without newLine. Empty input runs only open and finish.
        while ((len = readChunk(in, data)) != 0) {
            startChunk(out, len);
            for (int i = 0; i < len; i += getLineLength())
                if (i + getLineLength() <= len)
                    writeChunk(out, data, i, getLineLength());
                else
                    writeChunk(out, data, i, len - i);

            if (len < getBufferSize())
                break;
            newLine(out);
        }
        finish(out);
    }

    public void encodeBytes(byte[] data, OutputStream out) throws IOException {
        encodeStream(new ByteArrayInputStream(data), out);
    }

    /**
     * Decodes the output with a charset named by decodeString; any failure becomes an Error.
     */
    public String encodeToString(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            encodeStream(in, out);
            return out.toString(decodeString(""));
        } catch (Exception e) {
            throw new Error(decodeString(""));
        }
    }

    /**
     * Unlike encodeStream, newLine follows every chunk, including the short last one; the loop
     * ends after a chunk shorter than the buffer or a zero-length read.
     */
    public void encodeStreamRepeat(InputStream in, OutputStream out) throws IOException {
        byte[] data = new byte[getBufferSize()];
        open(out);
        int len;
        do {
            if ((len = readChunk(in, data)) == 0)
                break;
            startChunk(out, len);
            for (int i = 0; i < len; i += getLineLength())
                if (i + getLineLength() <= len)
                    writeChunk(out, data, i, getLineLength());
                else
                    writeChunk(out, data, i, len - i);

            newLine(out);
        } while (len >= getBufferSize());
        finish(out);
    }

    public void encodeBytesRepeat(byte[] data, OutputStream out) throws IOException {
        encodeStreamRepeat(new ByteArrayInputStream(data), out);
    }

    public String encodeToStringRepeat(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            encodeStreamRepeat(in, out);
        } catch (Exception e) {
            throw new Error(decodeString(""));
        }
        // Uses the platform default charset, unlike encodeToString.
        return out.toString();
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
                    key = 101;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 9;
                    break;
            }
            cs[i] = (char)(cs[i] ^ key);
            i++;
        } while (i < length);
        return new String(cs);
    }
}
