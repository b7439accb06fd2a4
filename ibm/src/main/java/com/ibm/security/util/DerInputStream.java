package com.ibm.security.util;

import java.io.IOException;

/**
 * Reads DER values one after another from a part of a byte buffer.
 */
public class DerInputStream {

    private byte buf[];
    private int start;
    private int pos;
    private int end;

    DerInputStream(byte buf[], int offset, int len) {
	this.buf = buf;
	this.start = offset;
	this.pos = offset;
	this.end = offset + len;
    }

    /**
     * Returns the next value, or null when nothing is left.
     */
    public DerValue getDerValue() throws IOException {
	if (pos == end) {
	    return null;
	}
	int begin = pos++;
	int len = getLength();
	if (len > end - pos) {
	    throw new IOException("DER value runs past its end");
	}
	pos += len;
	byte der[] = new byte[pos - begin];
	System.arraycopy(buf, begin, der, 0, der.length);
	return new DerValue(der);
    }

    public ObjectIdentifier getOID() throws IOException {
	DerValue v = getDerValue();
	// 0x06 is the OBJECT IDENTIFIER tag
	if (v == null || v.getTag() != 0x06) {
	    throw new IOException("DER object identifier expected");
	}
	byte b[] = v.getData().toByteArray();
	StringBuffer sb = new StringBuffer();
	long n = 0;
	boolean first = true;
	for (int i = 0; i < b.length; i++) {
	    n = (n << 7) | (b[i] & 0x7f);
	    if ((b[i] & 0x80) != 0) {
		continue;
	    }
	    if (first) {
		int arc = n < 80 ? (int) n / 40 : 2;
		sb.append(arc).append('.').append(n - 40 * arc);
		first = false;
	    } else {
		sb.append('.').append(n);
	    }
	    n = 0;
	}
	if (first || (b[b.length - 1] & 0x80) != 0) {
	    throw new IOException("Bad DER object identifier");
	}
	return new ObjectIdentifier(sb.toString());
    }

    public int available() {
	return end - pos;
    }

    /**
     * Goes back to the first byte.
     */
    public void reset() {
	pos = start;
    }

    /**
     * Returns the bytes not yet read, without reading them.
     */
    public byte[] toByteArray() {
	byte b[] = new byte[end - pos];
	System.arraycopy(buf, pos, b, 0, b.length);
	return b;
    }

    /**
     * Reads a definite length, short or long form.
     */
    int getLength() throws IOException {
	if (pos == end) {
	    throw new IOException("DER length missing");
	}
	int len = buf[pos++] & 0xff;
	if (len < 0x80) {
	    return len;
	}
	int n = len & 0x7f;
	if (n == 0 || n > 3 || n > end - pos) {
	    throw new IOException("Bad DER length");
	}
	len = 0;
	while (n-- > 0) {
	    len = (len << 8) | (buf[pos++] & 0xff);
	}
	return len;
    }
}
