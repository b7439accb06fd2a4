package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.Vector;

/**
 *	An X.500 distinguished name, read from its string form or from DER.
 *	The AVAs are kept in string order, most specific first; DER holds
 *	them the other way round.
 */
public class X500Name implements Principal {

    static final ObjectIdentifier commonName_oid = oid("2.5.4.3");
    static final ObjectIdentifier surName_oid = oid("2.5.4.4");
    static final ObjectIdentifier serialNumber_oid = oid("2.5.4.5");
    static final ObjectIdentifier countryName_oid = oid("2.5.4.6");
    static final ObjectIdentifier localityName_oid = oid("2.5.4.7");
    static final ObjectIdentifier stateName_oid = oid("2.5.4.8");
    static final ObjectIdentifier streetAddress_oid = oid("2.5.4.9");
    static final ObjectIdentifier orgName_oid = oid("2.5.4.10");
    static final ObjectIdentifier orgUnitName_oid = oid("2.5.4.11");
    static final ObjectIdentifier title_oid = oid("2.5.4.12");
    static final ObjectIdentifier postalCode_oid = oid("2.5.4.17");
    static final ObjectIdentifier givenName_oid = oid("2.5.4.42");
    static final ObjectIdentifier initials_oid = oid("2.5.4.43");
    static final ObjectIdentifier generationQualifier_oid = oid("2.5.4.44");
    static final ObjectIdentifier dnQualifier_oid = oid("2.5.4.46");
    static final ObjectIdentifier emailAddress_oid = oid("1.2.840.113549.1.9.1");
    static final ObjectIdentifier userid_oid = oid("0.9.2342.19200300.100.1.1");
    static final ObjectIdentifier domainComponent_oid = oid("0.9.2342.19200300.100.1.25");
    static final ObjectIdentifier ipAddress_oid = oid("1.3.6.1.4.1.42.2.11.2.1");

    private static final ObjectIdentifier known[] = {
	commonName_oid, surName_oid, serialNumber_oid, countryName_oid,
	localityName_oid, stateName_oid, streetAddress_oid, orgName_oid,
	orgUnitName_oid, title_oid, postalCode_oid, givenName_oid,
	initials_oid, generationQualifier_oid, dnQualifier_oid,
	emailAddress_oid, userid_oid, domainComponent_oid, ipAddress_oid
    };

    private Vector names = new Vector();

    /**
     * Parses a name such as "CN=Duke, O=Example, C=US".
     */
    public X500Name(String dn) throws IOException {
	ByteArrayInputStream in = new ByteArrayInputStream(dn.getBytes("ISO-8859-1"));
	while (in.available() > 0) {
	    names.addElement(new AVA(in));
	    // a quoted value leaves its separator unread
	    in.mark(0);
	    int c = in.read();
	    while (c == ' ') c = in.read();
	    if (c != -1 && c != ',' && c != ';' && c != '+') in.reset();
	}
    }

    /**
     * Reads a DER name: a SEQUENCE of SETs of AVAs.
     */
    public X500Name(byte[] der) throws IOException {
	DerValue seq = new DerValue(der);
	if (seq.getTag() != DerValue.tag_Sequence) {
	    throw new IOException("X500 name, not a sequence");
	}
	DerInputStream rdns = seq.getData();
	while (rdns.available() > 0) {
	    DerValue set = rdns.getDerValue();
	    if (set.getTag() != 0x31) {
		throw new IOException("X500 name, not a set");
	    }
	    DerInputStream avas = set.getData();
	    int pos = 0;
	    while (avas.available() > 0) {
		names.insertElementAt(new AVA(avas), pos++);
	    }
	}
    }

    /**
     * Returns the value of the first common name, or null when there is none.
     */
    public String getCommonName() {
	for (int i = 0; i < names.size(); i++) {
	    AVA ava = (AVA) names.elementAt(i);
	    if (ava.oid.equals(commonName_oid)) {
		return ava.valueString;
	    }
	}
	return null;
    }

    public String getName() {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < names.size(); i++) {
	    if (i > 0) {
		sb.append(", ");
	    }
	    sb.append(names.elementAt(i).toString());
	}
	return sb.toString();
    }

    public String toString() {
	return getName();
    }

    /**
     * Returns the shared constant for a known attribute type, else the oid itself.
     */
    static ObjectIdentifier intern(ObjectIdentifier oid) {
	for (int i = 0; i < known.length; i++) {
	    if (known[i].equals(oid)) {
		return known[i];
	    }
	}
	return oid;
    }

    private static ObjectIdentifier oid(String dotted) {
	try {
	    return new ObjectIdentifier(dotted);
	} catch (IOException e) {
	    throw new InternalError(e.toString());
	}
    }
}
