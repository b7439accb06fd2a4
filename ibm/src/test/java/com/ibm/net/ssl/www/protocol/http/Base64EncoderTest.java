/*
 * Checks the Base64 encoder's output. Padding is added when the input is not a multiple of three
 * bytes, and a line separator follows each full 76-character line, which holds 57 input bytes; the
 * Repeat variants also end the last line.
 */
package com.ibm.net.ssl.www.protocol.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class Base64EncoderTest {
    private static final String NL = System.lineSeparator();

    /**
     * Encoding 57 zero bytes gives 19 groups of three, each turning into "AAAA", so one line is 76
     * 'A's.
     */
    private static final String LINE = "A".repeat(76);

    private static String encode(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Base64Encoder().encodeBytes(data, out);
        return out.toString("US-ASCII");
    }

    @Test
    void encodesWithPaddingAndLineBreaks() throws Exception {
        assertEquals("YWJj", encode("abc".getBytes()));
        assertEquals("YWJjZA==", encode("abcd".getBytes()));
        assertEquals("YWJjZGU=", encode("abcde".getBytes()));
        // 57 bytes fill exactly one line and get its separator; with 58 bytes, the extra byte
        // becomes "AA==" with no separator after it.
        assertEquals(LINE + NL, encode(new byte[57]));
        assertEquals(LINE + NL + "AA==", encode(new byte[58]));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 115 bytes are 57 + 57 + 1, so the stream form gives two full lines and then one padded
        // group, the same as the byte form would.
        new Base64Encoder().encodeStream(new ByteArrayInputStream(new byte[115]), out);
        assertEquals(LINE + NL + LINE + NL + "AA==", out.toString("US-ASCII"));
    }

    @Test
    void repeatEndsEveryLine() throws Exception {
        // The Repeat forms put a separator after the last line even when it is short, so "ab"
        // gives "YWI=" followed by a separator.
        assertEquals("YWI=" + NL, new Base64Encoder().encodeToStringRepeat("ab".getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Base64Encoder().encodeBytesRepeat(new byte[58], out);
        assertEquals(LINE + NL + "AA==" + NL, out.toString("US-ASCII"));
    }
}
