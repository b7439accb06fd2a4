/*
 * Holds an object identifier as its array of arcs, parsed from the dotted text. Equality compares
 * the arcs, and the hash comes from the dotted text, so equal identifiers hash alike.
 */
package com.ibm.security.util;

import java.io.IOException;

/**
 * An ASN.1 object identifier, such as 2.5.4.3.
 */
public final class ObjectIdentifier {

    int components[];

    /**
     * Parses the dotted form.
     */
    public ObjectIdentifier(String dotted) throws IOException {
	// The -1 limit keeps trailing empty parts, so "2.5." ends in an empty part that parseInt
	// rejects instead of dropping it.
	String parts[] = dotted.split("\\.", -1);
	components = new int[parts.length];
	try {
	    for (int i = 0; i < parts.length; i++) {
		components[i] = Integer.parseInt(parts[i]);
		// A negative arc such as "1.-2" parses but fails here, through the same catch.
		if (components[i] < 0) {
		    throw new NumberFormatException();
		}
	    }
	} catch (NumberFormatException e) {
	    throw new IOException("Bad object identifier: " + dotted);
	}
	// the first two arcs share one encoded number
	if (parts.length < 2 || components[0] > 2
	    || (components[0] < 2 && components[1] >= 40)) {
	    // Example: "1.40" would encode 40 * 1 + 40 = 80, which reads back as 2.0.
	    throw new IOException("Bad object identifier: " + dotted);
	}
    }

    public boolean equals(Object other) {
	if (!(other instanceof ObjectIdentifier)) {
	    return false;
	}
	int c[] = ((ObjectIdentifier) other).components;
	if (c.length != components.length) {
	    return false;
	}
	for (int i = 0; i < c.length; i++) {
	    if (c[i] != components[i]) {
		return false;
	    }
	}
	return true;
    }

    public int hashCode() {
	// Equal arc arrays print the same dotted text, so this agrees with equals.
	return toString().hashCode();
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < components.length; i++) {
	    if (i > 0) {
		sb.append('.');
	    }
	    sb.append(components[i]);
	}
	return sb.toString();
    }
}
