/*
 * Converts chars to bytes for a charset defined by a subclass. The subclass supplies convertChars,
 * flushBytes, reset and getMaxBytesPerChar, and records its progress in charCount, byteCount and
 * leftover. The concrete methods are built on those primitives: the Replacing variants write the
 * replacement bytes when input is malformed and carry on, convertAll sizes a buffer and trims the
 * result, and canEncode probes one char. Instances come from CharsetRegistry through createDefault
 * and forName.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;

public abstract class CharToByteConverter {
    /**
     * Checked only by the two Replacing methods, which throw IllegalStateException when it is
     * false; convertAll forces it true and restores it in finally.
     */
    protected boolean enabled;

    /**
     * Written in place of malformed input; setReplacement keeps its length within
     * getMaxBytesPerChar.
     */
    protected byte replacement[] = { 63 };

    protected int charCount;

    /**
     * The methods here read it back as an absolute index into the output array, not a count from
     * outStart, so they subtract outStart.
     */
    protected int byteCount;

    protected int leftover;

    public CharToByteConverter() {
        enabled = true;
    }

    public static CharToByteConverter createDefault() {
        return (CharToByteConverter)CharsetRegistry.newDefaultConverter(1);
    }

    public static CharToByteConverter forName(String charsetName) throws UnsupportedEncodingException {
        return (CharToByteConverter)CharsetRegistry.newConverter(1, charsetName);
    }

    public abstract String getCharsetName();

    public abstract int convertChars(char chars[], int start, int end, byte out[], int outStart, int outEnd) throws MalformedInputException, UnmappableCharacterException, BufferOverflowException;

    /**
     * Calls convertChars repeatedly. After each MalformedInputException it copies the replacement
     * at getByteCount() and resumes input at getCharCount() plus leftover. Example: with outStart
     * 0, a failure with byteCount 5 and a one-byte replacement puts it at out[5], and the next
     * call writes from 6.
     */
    public int convertCharsReplacing(char chars[], int start, int end, byte out[], int outStart, int outEnd) throws BufferOverflowException {
        if (!enabled)
            throw new IllegalStateException(decodeString(""));
        int pos = start;
        for (int opos = outStart; pos < end;) {
            try {
                convertChars(chars, pos, end, out, opos, outEnd);
                return getByteCount() - outStart;
            } catch (MalformedInputException e) {
                byte replacement[] = this.replacement;
                int repLen = replacement.length;
                opos = getByteCount();
                if (opos + repLen > outEnd)
                    throw new BufferOverflowException();
                for (int i = 0; i < repLen; i++)
                    out[opos++] = replacement[i];

                // leftover is cleared so that the next failure does not add it again.
                pos = getCharCount() + leftover;
                leftover = 0;
                // No further convertChars call will update byteCount on this path, so it is moved
                // past the replacement before returning.
                if (pos >= end) {
                    byteCount = opos;
                    return byteCount - outStart;
                }
            } catch (UnmappableCharacterException e) {
                throw new Error(decodeString("") + e);
            }
        }

        // Reached only when start is not below end, since every pass of the loop returns, throws
        // or continues with pos below end.
        return getByteCount() - outStart;
    }

    /**
     * The buffer holds getMaxBytesPerChar() bytes per char, e.g. 30 for 10 chars at 3 bytes each,
     * so overflow is treated as an internal error. Bytes still pending in the converter are
     * flushed after the last converted byte, and the result is trimmed to the total.
     */
    public byte[] convertAll(char chars[]) throws MalformedInputException {
        reset();
        boolean oldEnabled = enabled;
        enabled = true;
        byte out[] = new byte[getMaxBytesPerChar() * chars.length];
        int byteCount;
        try {
            int chunkCount = convertChars(chars, 0, chars.length, out, 0, out.length);
            int finalCount = getByteCount();
            int leftoverCount = flushBytes(out, finalCount, out.length);
            byteCount = chunkCount + leftoverCount;
        } catch (BufferOverflowException e) {
            throw new InternalError(decodeString(""));
        } catch (UnmappableCharacterException e) {
            throw new InternalError();
        } finally {
            enabled = oldEnabled;
        }
        byte answer[] = new byte[byteCount];
        System.arraycopy(out, 0, answer, 0, byteCount);
        return answer;
    }

    public abstract int flushBytes(byte out[], int outStart, int outEnd) throws MalformedInputException, BufferOverflowException;

    /**
     * On malformed pending input, writes the replacement at outStart, zeroes all three counters
     * and reports the replacement length as the bytes written.
     */
    public int flushBytesReplacing(byte out[], int outStart, int outEnd) throws BufferOverflowException {
        if (!enabled)
            throw new IllegalStateException(decodeString(""));
        int byteCount;
        try {
            byteCount = flushBytes(out, outStart, outEnd);
        } catch (MalformedInputException e) {
            byte replacement[] = this.replacement;
            int repLen = replacement.length;
            int opos = outStart;
            if (outStart + repLen > outEnd)
                throw new BufferOverflowException();
            for (int i = 0; i < repLen; i++)
                out[opos++] = replacement[i];

            charCount = 0;
            this.byteCount = 0;
            leftover = 0;
            byteCount = repLen;
        }
        return byteCount;
    }

    public abstract void reset();

    /**
     * Converts the single char into a three-byte buffer; any CharConversionException counts as not
     * encodable.
     */
    public boolean canEncode(char c) {
        try {
            char chars[] = new char[1];
            byte out[] = new byte[3];
            chars[0] = c;
            convertChars(chars, 0, 1, out, 0, 3);
            return true;
        } catch (CharConversionException e) {
            return false;
        }
    }

    public abstract int getMaxBytesPerChar();

    public int getLeftoverCount() {
        return leftover;
    }

    public int getCharCount() {
        return charCount;
    }

    public int getByteCount() {
        return byteCount;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setReplacement(byte replacement[]) throws IllegalArgumentException {
        if (replacement.length > getMaxBytesPerChar())
            throw new IllegalArgumentException();
        else {
            this.replacement = new byte[replacement.length];
            System.arraycopy(replacement, 0, this.replacement, 0, replacement.length);
            return;
        }
    }

    public String toString() {
        return (new StringBuffer()).append(decodeString("")).append(getCharsetName()).toString();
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
                    key = 104;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 12;
                    break;
            }
            cs[i] = (char)(cs[i] ^ key);
            i++;
        } while (i < length);
        return new String(cs);
    }
}
