package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A buffer that DER values are written into.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public void putOID(ObjectIdentifier oid) throws IOException {
	int c[] = oid.components;
	DerOutputStream body = new DerOutputStream();
	putArc(body, 40 * c[0] + c[1]);
	for (int i = 2; i < c.length; i++) {
	    putArc(body, c[i]);
	}
	// 0x06 is the OBJECT IDENTIFIER tag
	write((byte) 0x06, body);
    }

    /**
     * Writes the tag, the length and the bytes of in.
     */
    public void write(byte tag, DerOutputStream in) throws IOException {
	int len = in.size();
	write(tag);
	if (len < 0x80) {
	    write(len);
	} else if (len < 0x100) {
	    write(0x81);
	    write(len);
	} else if (len < 0x10000) {
	    write(0x82);
	    write(len >> 8);
	    write(len);
	} else {
	    write(0x83);
	    write(len >> 16);
	    write(len >> 8);
	    write(len);
	}
	in.writeTo(this);
    }

    /**
     * Base 128, high bit set on all but the last byte.
     */
    private static void putArc(DerOutputStream out, int n) {
	int shift = 28;
	while (shift > 0 && (n >>> shift) == 0) {
	    shift -= 7;
	}
	for ( ; shift > 0; shift -= 7) {
	    out.write(0x80 | ((n >>> shift) & 0x7f));
	}
	out.write(n & 0x7f);
    }
}
