/*
 * Tests the character-to-byte converter through its counts, its held surrogates and its
 * replacement. A converter is made by charset name or from the default charset and fed whole or in
 * pieces, and flushBytes writes out what is still held. Unmappable characters are replaced only
 * while substitution is enabled; malformed surrogates are replaced only by the Replacing calls.
 */
package com.ibm.net.ssl.www.protocol.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CharToByteConverterTest {

    /**
     * Builds the expected bytes with the JDK's own UTF-8 encoder.
     */
    private static byte[] utf8(String s) {
        return s.getBytes(Charset.forName("UTF-8"));
    }

    @Test
    void convertsByNameWholeAndInPieces() throws Exception {
        CharToByteConverter c = CharToByteConverter.forName("UTF-8");
        // Five chars encode to 8 bytes: 'h' takes 1, é takes 2, the surrogate pair takes 4 and 'b'
        // takes 1.
        String text = "h\u00e9\uD83D\uDE00b";
        assertArrayEquals(utf8(text), c.convertAll(text.toCharArray()));

        // the pieces split the surrogate pair; positions are absolute
        char[] in = text.toCharArray();
        byte[] out = new byte[20];
        // The first piece ends on the high surrogate, so only 'h' and é are written (1 + 2 bytes),
        // and the surrogate is held until its pair comes.
        assertEquals(3, c.convertChars(in, 0, 3, out, 0, out.length));
        assertEquals(3, c.getCharCount());
        assertEquals(3, c.getByteCount());
        // The low surrogate completes the pair for 4 bytes, plus 1 for 'b'. The char count of 5
        // and byte count of 8 are positions in in and out, not sizes of this piece.
        assertEquals(5, c.convertChars(in, 3, 5, out, 3, out.length));
        assertEquals(5, c.getCharCount());
        assertEquals(8, c.getByteCount());
        // With the pair complete, nothing is held, so the flush writes no bytes.
        assertEquals(0, c.flushBytes(out, 8, out.length));
        assertArrayEquals(utf8(text), Arrays.copyOf(out, 8));
    }

    @Test
    void defaultConverterUsesDefaultCharset() throws Exception {
        CharToByteConverter c = CharToByteConverter.createDefault();
        assertEquals(Charset.defaultCharset().name(), c.getCharsetName());
        // String.getBytes also uses the default charset, so both sides agree whatever the platform
        // charset is.
        assertArrayEquals("abc".getBytes(), c.convertAll("abc".toCharArray()));
    }

    @Test
    void canEncodeAndUnmappableCharacters() throws Exception {
        CharToByteConverter c = CharToByteConverter.forName("ISO-8859-1");
        assertTrue(c.canEncode('\u00e9'));
        // A lone low surrogate cannot be encoded even though ISO-8859-1 has no surrogates to map
        // it to.
        assertFalse(c.canEncode('\uDC00'));
        // enabled: an unmappable character becomes the replacement
        assertArrayEquals(new byte[] { 'a', '?', 'b' }, c.convertAll("a\u4e00b".toCharArray()));
        // With substitution off, the unmappable char throws. The char count stops after 'a' at 1,
        // and the leftover count is 1.
        c.setEnabled(false);
        assertFalse(c.canEncode('\u4e00'));
        assertThrows(UnmappableCharacterException.class,
                () -> c.convertChars(new char[] { 'a', '\u4e00' }, 0, 2, new byte[4], 0, 4));
        assertEquals(1, c.getCharCount());
        assertEquals(1, c.getLeftoverCount());
    }

    @Test
    void replacingMalformedInput() throws Exception {
        CharToByteConverter c = CharToByteConverter.forName("UTF-8");
        c.setReplacement(new byte[] { '*', '*' });
        char[] in = "a\uDC00b\uD800c\uD800".toCharArray();
        byte[] out = new byte[20];
        // lone low surrogate, high surrogate before a non-surrogate, high surrogate at the end
        assertEquals(7, c.convertCharsReplacing(in, 0, in.length, out, 0, out.length));
        // The flush replaces the held surrogate with 2 bytes, and the byte count then reads 0.
        assertEquals(2, c.flushBytesReplacing(out, 7, out.length));
        assertEquals("a**b**c**", new String(out, 0, 9, "UTF-8"));
        assertEquals(0, c.getByteCount());

        c.reset();
        // Two bytes of room take 'a' but not the two-byte replacement for the lone low surrogate,
        // so the replacing call overflows.
        assertThrows(BufferOverflowException.class,
                () -> c.convertCharsReplacing(in, 0, 2, out, 0, 2));
        c.reset();
        c.convertChars(new char[] { '\uD800' }, 0, 1, out, 0, out.length);
        // The held high surrogate needs two replacement bytes at flush, and one byte of room is
        // too small.
        assertThrows(BufferOverflowException.class, () -> c.flushBytesReplacing(out, 0, 1));
        c.reset();
        // convertAll replaced an unmappable char earlier but does not replace a malformed
        // surrogate, so this throws.
        assertThrows(MalformedInputException.class, () -> c.convertAll(new char[] { 'x', '\uDC00' }));
    }

    @Test
    void rejectsUnknownCharsetAndLongReplacement() throws Exception {
        assertThrows(UnsupportedEncodingException.class, () -> CharToByteConverter.forName("no-such-charset"));
        CharToByteConverter c = CharToByteConverter.forName("UTF-8");
        // A 4-byte replacement is longer than this maximum of 3 and is refused.
        assertEquals(3, c.getMaxBytesPerChar());
        assertThrows(IllegalArgumentException.class, () -> c.setReplacement(new byte[4]));
    }
}
