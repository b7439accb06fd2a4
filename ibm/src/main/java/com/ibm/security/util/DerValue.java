/*
 * Holds one DER value as its whole encoding plus the offset where the contents begin, and hands
 * the contents out as a DerInputStream over that range. One constructor parses a given encoding
 * and checks that its length fits; the other builds the encoding of a string from a tag through
 * DerOutputStream.write. The tag picks a charset through charset(), which both the string
 * constructor and getAsString use, so any tag that is not a string type makes both throw.
 */
package com.ibm.security.util;

import java.io.IOException;

/**
 * One DER value: its tag and its contents.
 */
public class DerValue {

    public static final byte tag_Sequence = 0x30;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_UTF8String = 0x0C;
    public static final byte tag_BMPString = 0x1E;
    public static final byte tag_T61String = 0x14;
    public static final byte tag_IA5String = 0x16;
    public static final byte tag_GeneralString = 0x1B;

    private byte tag;
    private byte der[];
    private int offset;
    private DerInputStream data;

    /**
     * Reads one whole encoding: tag, length and exactly that many bytes.
     */
    public DerValue(byte der[]) throws IOException {
	if (der.length == 0) {
	    throw new IOException("Empty DER value");
	}
	// The length starts right after the tag byte, so the stream covers bytes 1 to the end; after
	// getLength, available() counts the bytes left, and extra or missing bytes both fail the
	// check. Example: {0x0C, 0x02, 'h', 'i'} gives length 2 and 2 bytes left.
	DerInputStream in = new DerInputStream(der, 1, der.length - 1);
	int len = in.getLength();
	if (len != in.available()) {
	    throw new IOException("DER length does not match the data");
	}
	this.tag = der[0];
	this.der = der;
	// The contents run to the end of der, so total minus length is where they start: 4 - 2 = 2 in
	// the example above.
	this.offset = der.length - len;
	this.data = new DerInputStream(der, offset, len);
    }

    /**
     * Encodes a string as the given string type.
     */
    public DerValue(byte tag, String value) throws IOException {
	DerOutputStream contents = new DerOutputStream();
	contents.write(value.getBytes(charset(tag)));
	DerOutputStream out = new DerOutputStream();
	out.write(tag, contents);
	this.tag = tag;
	this.der = out.toByteArray();
	// For a 5-byte string, der is the tag, 0x05 and the 5 bytes, so offset is 7 - 5 = 2.
	this.offset = der.length - contents.size();
	this.data = new DerInputStream(der, offset, contents.size());
    }

    public byte getTag() {
	return tag;
    }

    /**
     * The contents, always the same stream.
     */
    public DerInputStream getData() {
	// Reads through this stream move its position for every later caller; reset() brings it back
	// to the first content byte.
	return data;
    }

    public String getAsString() throws IOException {
	// Only the bytes from offset to the end are decoded.
	return new String(der, offset, der.length - offset, charset(tag));
    }

    /**
     * Returns a BMPString's characters as UTF-8.
     */
    public byte[] getBMPString() throws IOException {
	return getAsString().getBytes("UTF-8");
    }

    /**
     * The whole encoding.
     */
    public byte[] toByteArray() throws IOException {
	// The clone keeps callers from changing this value's own bytes.
	return (byte[]) der.clone();
    }

    public void encode(DerOutputStream out) throws IOException {
	out.write(der);
    }

    private static String charset(byte tag) throws IOException {
	switch (tag) {
	case tag_UTF8String:
	    return "UTF-8";
	case tag_BMPString:
	    return "UTF-16BE";
	case tag_PrintableString:
	case tag_T61String:
	case tag_IA5String:
	case tag_GeneralString:
	    return "ISO-8859-1";
	default:
	    throw new IOException("DER value is not a string, tag " + tag);
	}
    }
}
