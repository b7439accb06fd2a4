/*
 * Converts chars to bytes through a CharsetEncoder, and records in the inherited counters how far
 * each call got. convertChars can be called repeatedly over one stream. flushBytes finishes the
 * encoder and resets all state, including a held surrogate.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Converter that hands on to a charset encoder. While enabled, an
 * unmappable character is written as the replacement bytes. A high
 * surrogate at the end of the input waits for its pair in the next call.
 */

class CharToByteEncoder extends CharToByteConverter {
    private CharsetEncoder encoder;

    /**
     * The held high surrogate, or 0 when none is waiting.
     */
    private char high;

    CharToByteEncoder(CharsetEncoder encoder) {
        this.encoder = encoder;
    }

    public String getCharsetName() {
        return encoder.charset().name();
    }

    public int getMaxBytesPerChar() {
        return (int) Math.ceil(encoder.maxBytesPerChar());
    }

    public int convertChars(char chars[], int start, int end, byte out[], int outStart, int outEnd) throws MalformedInputException, UnmappableCharacterException, BufferOverflowException {
        CharBuffer in = CharBuffer.wrap(chars, start, end - start);
        int base = 0;
        // the waiting high surrogate goes in front of this input
        if (high != 0 && start < end) {
            char joined[] = new char[end - start + 1];
            joined[0] = high;
            System.arraycopy(chars, start, joined, 1, end - start);
            in = CharBuffer.wrap(joined);
            // base maps positions in joined back to chars: with start 10, joined position 4 is
            // chars[13].
            base = start - 1;
            high = 0;
        }
        ByteBuffer dst = ByteBuffer.wrap(out, outStart, outEnd - outStart);
        CoderResult result = encoder.encode(in, dst, false);
        // Each pass skips the unmappable run and writes the replacement, and the loop stops once
        // the replacement no longer fits.
        while (result.isUnmappable() && enabled && dst.remaining() >= replacement.length) {
            in.position(in.position() + result.length());
            dst.put(replacement);
            result = encoder.encode(in, dst, false);
        }
        // max keeps charCount at start or later when only the held surrogate was read, since base
        // + 0 would be start - 1.
        charCount = Math.max(start, base + in.position());
        byteCount = dst.position();
        if (result.isUnderflow()) {
            // A char that underflow leaves unread is held as the pending high surrogate, and
            // charCount counts it as consumed.
            if (in.hasRemaining())
                high = in.get();
            charCount = end;
            return byteCount - outStart;
        }
        if (result.isOverflow() || result.isUnmappable() && enabled)
            throw new BufferOverflowException();
        // leftover is the length of the bad input: for example, position 5, length 1 and charCount
        // 5 give 1.
        leftover = base + in.position() + result.length() - charCount;
        if (result.isMalformed())
            throw new MalformedInputException();
        throw new UnmappableCharacterException();
    }

    public int flushBytes(byte out[], int outStart, int outEnd) throws MalformedInputException, BufferOverflowException {
        // A surrogate still held at the end has no pair, so the input counts as malformed.
        if (high != 0) {
            reset();
            throw new MalformedInputException();
        }
        ByteBuffer dst = ByteBuffer.wrap(out, outStart, outEnd - outStart);
        // End of input is signalled before flush, as CharsetEncoder's call order requires.
        if (encoder.encode(CharBuffer.allocate(0), dst, true).isOverflow() || encoder.flush(dst).isOverflow())
            throw new BufferOverflowException();
        reset();
        return dst.position() - outStart;
    }

    public void reset() {
        encoder.reset();
        high = 0;
        charCount = 0;
        byteCount = 0;
        leftover = 0;
    }
}
