package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.util.text.Normalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 *	An attribute/value assertion (AVA) of an X.500 distinguished name,
 *	as used in X.509 certificates to identify certificate subjects and
 *	issuers.  An AVA pairs an attribute type (an object identifier) with
 *	a DER encoded value, and can be rendered in RFC 1779 and RFC 2253
 *	string forms.
 */
public final class AVA implements DerEncoder {
//--------------------------------------------------------------
//-- AVA Members ...
//--------------------------------------------------------------
    ObjectIdentifier		oid;
    /**
     * valueType keeps the tag of value; it stays 0 when value is null.
     */
    DerValue			value;
    int				valueType; // so we don't search to re-get it.

    // for diffs
    String                      valueString;

    /**
     * Tracing is done only when this is non-null, so every trace call below is guarded.
     */
    static private Debug debug = Debug.getInstance("ibmpkcs");
    static private String className = "com.ibm.security.x509.AVA";

//--------------------------------------------------------------
//-- AVA Constructors ...
//--------------------------------------------------------------

    /**
     *	Creates an AVA from a DER input stream.
     *
     *      @exception IOException thrown if the DER encoded
     *        AttributeValueAssertion is malformed.
     */
    public AVA (DerInputStream in) throws IOException
    {
	if (debug != null) {
		debug.entry(16384L, className, "AVA", in);
	}

	// AttributeValueAssertion ...
	DerValue  assn = in.getDerValue();
	// An AttributeValueAssertion must be a SEQUENCE of type and value; any other tag is rejected
	// before its contents are read.
	if (assn.getTag() != DerValue.tag_Sequence) {
	    if (debug != null) {
		debug.text(16384L, className,
		               "AVA", "X500 AVA, not a sequence");
	    }
	    throw new IOException("X500 AVA, not a sequence");
	}
	// AttributeType ...
	oid = X500Name.intern(assn.getData().getOID());

	// AttributeValue ...
	value = assn.getData().getDerValue();

	// A missing value leaves valueType at 0 and valueString null.
	if (value != null) {
	    valueType = value.getTag();

	    // for diffs ...
	    try {
	        // This may fail if the value is BER encoded fancy stuff.
		valueString = value.getAsString().trim();
	    } catch (IOException ex) {
		valueString = null;
	    }
	}

	// After the type and value, the SEQUENCE must be used up; trailing bytes make the whole AVA
	// invalid.
	if (assn.getData().available() != 0) {
	    if (debug != null) {
		debug.text(16384L, className,
		               "AVA", "AVA, extra bytes = "
		               + assn.getData().available());
	    }
	    throw new IOException ("AVA, extra bytes = "
			+ assn.getData().available());
	}

	if (debug != null) {
	    debug.exit(16384L, className, "AVA");
	}
    }

    /**
     *	Creates an AVA from a object identifier and DER value.
     */
    public AVA (ObjectIdentifier oid, DerValue value)
    {
	if (debug != null) {
		debug.entry(16384L, className, "AVA", oid, value);
	}

	this.oid = oid;
	this.value = value;

	if (this.value != null) {
	    valueType = this.value.getTag();

	    // for diffs
	    try {
	        // It may fail if it's BER encoded fancy stuff.
		this.valueString = this.value.getAsString().trim();
	    } catch (IOException ex) {
		this.valueString = null;
	    }
	}

	if (debug != null) {
		debug.text(16384L, className, "AVA",
						"AVA() oid = " + oid);
		debug.text(16384L, className, "AVA",
						"AVA() value = " + value);
		debug.exit(16384L, className, "AVA");
	}
    }

    /**
     *	Creates an AVA by parsing a keyword=value string read from a stream.
     */
    AVA (InputStream input) throws IOException {
	if (debug != null) {
		debug.entry(16384L, className, "AVA", input);
	}
	parseInputStream(input);
	if (debug != null) {
	debug.exit(16384L, className, "AVA");
	}
    }
	


    /**
     * This form of constructor constructs an AVA from a String
     */
    public AVA (String AVAString) throws IOException {
	InputStream input = null;
	if (debug != null) {
		debug.entry(16384L, className, "AVA", AVAString);
	}

	try {
	    // ISO-8859-1 gives one byte per character, so parseInputStream reads each character back
	    // unchanged up to U+00FF. Characters above that are replaced during encoding.
	    input = new ByteArrayInputStream(AVAString.getBytes("8859_1"));
	} catch (UnsupportedEncodingException ex) {
	    if (debug != null) {
		debug.exception(16384L, className, "AVA", ex);
	    }
			
	    //
	    // NOTE:  Should never come here. Although having some problem
	    //        with the exception encoding, go ahead and just try
	    //        the default conversion.
	    //
	    input = new ByteArrayInputStream(AVAString.getBytes());
	}
	parseInputStream(input);
	if (debug != null) {
	debug.exit(16384L, className, "AVA");
	}
    }



//--------------------------------------------------------------
//-- AVA Methods ...
//--------------------------------------------------------------
    /**
     * Encodes an AVA in DER form, as a SEQUENCE of the attribute
     * type and the attribute value.
     *
     * @param out the DER stream to encode the AVA into.
     * @exception IOException thrown if the AVA could not be
     *          written to the DER encoder.
     */
    public void derEncode (OutputStream out) throws IOException
    {
	DerOutputStream tmp = new DerOutputStream();
	DerOutputStream derEncVal = new DerOutputStream();

	if (debug != null) {
		debug.entry(16384L, className, "derEncode", out);
	}

	// AttributeType ...
	tmp.putOID(oid);
	// AttributeValue ...
	value.encode(tmp);

	// Wraps the OID and value, in that order, in an outer SEQUENCE, the same shape the stream
	// constructor accepts.
	derEncVal.write(DerValue.tag_Sequence, tmp);
	out.write(derEncVal.toByteArray());
	if (debug != null) {
	debug.exit(16384L, className, "derEncode");
	}
    }

    public void encode(DerOutputStream out)
	throws IOException
    {

	if (debug != null) {
		debug.entry(16384L, className, "encode", out);
	}

	// Writes the same bytes as derEncode; there is no separate encoding path.
	derEncode(out);

	if (debug != null) {
	debug.exit(16384L, className, "encode");
	}
		
    }

    /**
     *	Whether two AVAs are equal.  This is true iff each is the same
     *	type and has the same value, ignoring case for printable strings.
     */
    boolean equals (AVA other)
    {
	if (debug != null) {
		debug.entry(16384L, className, "equals", other);
	}

	// If other was a value, but this wasn't, or vice versa ...

	if (value != null && other.value == null) {
		if (debug != null) {
		debug.exit(16384L, className, "equals_1", false);
		}
		return false;
	}
	if (value == null && other.value != null) {
		if (debug != null) {
		debug.exit(16384L, className, "equals_2", false);
		}
		return false;
	}

	// If there was no value for either this nor other, just
	// compare their oids.
	if (value == null && other.value == null) {
	    if (oid == other.oid) {
		    if (debug != null) {
			debug.exit(16384L, className, "equals_3", true);
		    }
		    return true;
	    } else {
		    if (debug != null) {
			debug.exit(16384L, className, "equals_4", false);
		    }
		    return false;
	    }
	}

	// Verify they're the same type ...
	if (valueType != other.valueType) {
		if (debug != null) {
		debug.exit(16384L, className, "equals_5", false);
		}
		return false;
	}

	// ... and the same attribute.
	if (!oid.equals (other.oid)) {
		if (debug != null) {
		debug.exit(16384L, className, "equals_6", false);
		}
		    return false;
	}

	

	// If we weren't able to find the string representation before
	if (valueString == null || other.valueString == null) {
	    return false;
	}
	
	switch (valueType) {
	case DerValue.tag_PrintableString:
	    
	    // Printable strings are compared ignoring case,
	    // with runs of blanks folded to one.
	    
	    if( valueString.indexOf (' ') < 0) {
		/* simple strings fast! */
			if (debug != null) {
			debug.exit(16384L, className, "equals_8",
				valueString.equalsIgnoreCase(other.valueString));
			}
		return valueString.equalsIgnoreCase(other.valueString);
	    } else {
		/* more complex ... */
			if (debug != null) {
			debug.exit(16384L, className, "equals_8",
				(processString (valueString)).equalsIgnoreCase(
					processString (other.valueString)));
			}
		return processString (valueString).equalsIgnoreCase(
				processString (other.valueString));
	    }

	default:
			if (debug != null) {
			debug.exit(16384L, className, "equals_7",
					valueString.equals(other.valueString));
			}
	    return valueString.equals(other.valueString);
	}
    }

    /**
     *	Whether two AVAs are equal.  This is true iff each is the same
     *	type and has the same value, ignoring case for printable strings.
     */
    public boolean equals (Object other)
    {
	if (debug != null) {
		debug.entry(16384L, className, "equals", other);
	}

	// Any non-AVA, including null, is unequal.
	if (other instanceof AVA) {
		if (debug != null) {
		debug.exit(16384L, className, "equals_1",
						equals((AVA)other));
		}
	    return equals((AVA)other);
	} else {
		if (debug != null) {
		debug.exit(16384L, className, "equals_2", false);
		}
		return false;
	}
    }

    /**
     *	Returns the underlying AttributeValue component of an AVA, encoded
     *	as in DER.
     *	@exception IOException thrown if there was a problem copying the
     *		DER encoded AV.
     */
    public DerValue getDerValue () throws IOException {
	if (debug != null) {
		debug.entry(16384L, className, "getDerValue");
	}

    	if (value != null) {
		// Rebuilds the value from its encoding, so the caller gets a separate DerValue object.
		DerValue val = new DerValue (value.toByteArray());
		if (debug != null) {
		debug.exit(16384L, className, "getDerValue_1", val);
		}
        	return val;
	} else {
		if (debug != null) {
		debug.exit(16384L, className, "getDerValue_2", value);
		}
        	return value;
	}
    }

    /*
     * Returns the standard keyword name (e.g. "CN" to go
     * with the common name, "OU" to go with the organization
     * unit name, etc) for the OID's location within the
     * distinguished name.
     */
    public String getName ()
    {
	String name = null;
	if (debug != null) {
		debug.entry(16384L, className, "getName");
	}

    // Unlisted OIDs fall through to "OID." plus the dotted form, which parseInputStream also
    // accepts. The input aliases "S" and "EMAIL" are never produced here.
    if (oid.equals (X500Name.commonName_oid)) {
	    name = "CN";
	} else if (oid.equals (X500Name.countryName_oid)) {
	    name = "C";
	} else if (oid.equals (X500Name.localityName_oid)) {
	    name = "L";
	} else if (oid.equals (X500Name.stateName_oid)) {
	    name = "ST";
	} else if (oid.equals (X500Name.orgName_oid)) {
	    name = "O";
	} else if (oid.equals (X500Name.orgUnitName_oid)) {
	    name = "OU";
	} else if (oid.equals (X500Name.title_oid)) {
	    name = "T";
	} else if (oid.equals (X500Name.ipAddress_oid)) {
	    name = "IP";
	} else if (oid.equals (X500Name.streetAddress_oid)) {
	    name = "STREET";
	} else if (oid.equals (X500Name.domainComponent_oid)) {
	    name = "DC";
	} else if (oid.equals (X500Name.dnQualifier_oid)) {
	    name = "DNQ";
	} else if (oid.equals (X500Name.surName_oid)) {
	    name = "SURNAME";
	} else if (oid.equals (X500Name.givenName_oid)) {
	    name = "GIVENNAME";
	} else if (oid.equals (X500Name.initials_oid)) {
	    name = "INITIALS";
	} else if (oid.equals (X500Name.generationQualifier_oid)) {
	    name = "GENERATION";
	} else if (oid.equals (X500Name.emailAddress_oid)) {
	    name = "EMAILADDRESS";
	} else if (oid.equals (X500Name.userid_oid)) {
	    name = "UID";
	} else if (oid.equals (X500Name.serialNumber_oid)) {
	    name = "SERIALNUMBER";
	} else if (oid.equals (X500Name.postalCode_oid)) {
	    name = "POSTALCODE";

	} else {

	    // Unrecognized ... caller is presumed to know about
	    // attributes the library doesn't know.

	    name = ("OID." + oid.toString());
	}
    if (debug != null) {
        debug.exit(16384L, className, "getName", name);
    }
	return name;
    }

    /*
     * Returns the object ID past recognizing any keyword for it.
     */
    public ObjectIdentifier getOID ()	{
	if (debug != null) {
		debug.entry(16384L, className, "getOID");
		debug.exit(16384L, className, "getOID", oid);
	}
	return oid;
    }

    /*
     * Returns the string form of the AV, standing alone.
     */
    public String getValue () {
	StringBuffer sb	= new StringBuffer (30);

	if (debug != null) {
		debug.entry(16384L, className, "getValue");
	}

	try {
	    // The value is quoted when it holds any of specialChars, starts or ends with a blank or
	    // newline, or has two blanks or newlines in a row. Double quotes and backslashes are
	    // always escaped. Examples: a,b gives "a,b" and say "hi" gives say \"hi\".
	    String stringValue = isDerString(value, false) ? value.getAsString().trim() : null;
	    
	    if (stringValue == null) {
		byte data [] = value.toByteArray ();

		// Hex form covers the whole DER encoding (tag, length and contents), two uppercase digits
		// per byte; the bytes 0C 01 41 give "#0C0141".
		sb.append ('#');
		for (int i = 0; i < data.length; i++) {
		    // The byte is sign-extended before the shift, and the mask keeps only the high nibble:
		    // 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0f is 0xA.
		    sb.append (digits.charAt (0x0f & (data [i] >> 4)));
		   sb.append (digits.charAt (0x0f & data [i]));
		}
	    } else {

		int		pos;

		boolean	quoteFlag = false;
		int	len = stringValue.length();

		// Complex one.  Need to leave room for all that quoting,
		// but we won't be optimzing for unquoted, w/o internal
		// quotes.
		//
		for (int i = 0; i < specialChars.length(); i++) {
		    if (stringValue.indexOf (specialChars.charAt (i)) != -1) {
		    	quoteFlag = true;
			break;
		    }
		}
		
		if(len > 0) {
		    if(	!quoteFlag &&
			(stringValue.charAt(0) == ' ' || stringValue.charAt(0) == '\n' ||
			 stringValue.charAt(len-1) == ' ' || stringValue.charAt(len-1) == '\n')) {
			quoteFlag = true;
		    }
		}
		if(len > 0) {
		    /* quote when two blanks or newlines follow each other */
		    boolean wasEOL = false;
		    for (int i = 1; !quoteFlag && i < len - 2; i++) {
			if(stringValue.charAt(i) == '\n' || stringValue.charAt(i) == ' ') {
			    if(wasEOL) {
				quoteFlag = true;
			    } else {
				wasEOL = true;
			    }
			} else {
			    wasEOL = false;
			}
		    }
		}
		if(quoteFlag) {
		    sb.append ('\"');
		}
		// escape double quotes and backslashes
		for (pos = 0; pos < len; pos++) {
		    char c = stringValue.charAt (pos);
		    switch (c) {
			case '"':
			case '\\':
				sb.append ('\\');
				sb.append (c);
				break;
			default:
				sb.append (c);
				break;
		    }
		}
		if (quoteFlag) {
		    sb.append ('\"');
		}
	    }
	} catch (IOException e) {
		if (debug != null) {
		debug.exception(16384L, className, "getValue", e);
		}
		// IOException is turned into an unchecked exception so toString can use this without
		// declaring it.
		throw new IllegalArgumentException("DER Value conversion");
	}

	if (debug != null) {
		debug.exit(16384L, className, "getValue",
								sb.toString());
	}
	return sb.toString ();
    }
	
	public int hashCode() {
		// The hash is taken from the canonical string, so values differing only in case, spacing
		// or compatibility forms hash the same.
		return toRFC2253CanonicalString().hashCode();
	}

    private boolean isCompliant(int version) {
	ObjectIdentifier oids[];
	
	// Only RFC1779 and RFC2253 have keyword lists; DEFAULT or any other version is never
	// compliant.
	if (version == AVA.RFC1779) {
	    oids = RFC1779CompliantOids;
	} else if (version == AVA.RFC2253) {
	    oids = RFC2253CompliantOids;
	} else {
	    return false;
	}
	
	boolean compliant = false;
	for (int i = 0; !compliant && i < oids.length; i++) {
	    if (oid.equals(oids[i])) {
		compliant = true;
	    }
	}
	return compliant;
    }

    /**
     * The minimal set (UTF8String, PrintableString) is used for the canonical form; every other
     * tag is written as hex there.
     */
    private static boolean isDerString(DerValue value, boolean minimal) {
	if (minimal) {		// only a minimal subset of types
	    switch (value.getTag()) {
	    case DerValue.tag_UTF8String:
	    case DerValue.tag_PrintableString:
	        return true;
	    default:
	        return false;
	    }
	} else {		// most types, but no Strings w/unqual charsets
	    switch (value.getTag()) {
	    case DerValue.tag_BMPString:
	    case DerValue.tag_PrintableString:
	    case DerValue.tag_T61String:
	    case DerValue.tag_IA5String:
	    case DerValue.tag_GeneralString:
	    case DerValue.tag_UTF8String:
	        return true;
	    default:
	        return false;
	    }
	}
    }

    /**
     * End of stream (-1), ',' and '+' always end a value. '>' and ';' end one only outside RFC
     * 2253.
     */
    private static boolean isTerminator(int ch, int version) {
	switch (ch) {
	case -1:
	case ',':
	case '+':
	    return true;
	case '>':
	case ';':
	    return version != AVA.RFC2253;
	default:
	    return false;
	}
    }

    // parses a "keyword=value" string into the oid and value
    private void parseInputStream(InputStream input) throws IOException {
	StringBuffer avaStringBuffer = new StringBuffer();
	if (debug != null)
		debug.entry(8192L, className, "parseInputStream",
								input);
	// The keyword is everything before the first '='; reaching the end of the stream first is an
	// error.
	for ( ; ; ) {
	    int avaHead = input.read();
	    if (avaHead == -1) {
		if (debug != null)
		 debug.text(8192L, className, "parseInputStream",
			"Incorrect AVA format");
		throw new IOException("Incorrect AVA format");
	    }
	    char avaHeadChar = (char) avaHead;
	    if (avaHeadChar == '=') break;
	    avaStringBuffer.append(avaHeadChar);
	}
	
	// Keywords match regardless of case and surrounding blanks: " cn " becomes "CN".
	String avaString = avaStringBuffer.toString().toUpperCase().trim();
	// Values are PrintableString unless the keyword selects another type; only the email keywords
	// use IA5String.
	int stringType = DerValue.tag_PrintableString;
		
	if (avaString.equals("CN")) {
	    oid = X500Name.commonName_oid;
	} else if (avaString.equals("C")) {
	    oid = X500Name.countryName_oid;
	} else if (avaString.equals("L")) {
	    oid = X500Name.localityName_oid;
	} else if (avaString.equals("S") || avaString.equals("ST")) {
	    oid = X500Name.stateName_oid;
	} else if (avaString.equals("O")) {
	    oid = X500Name.orgName_oid;
	} else if (avaString.equals("OU")) {
	    oid = X500Name.orgUnitName_oid;
	} else if (avaString.equals("T")) {
	    oid = X500Name.title_oid;
	} else if (avaString.equals("IP")) {
	    oid = X500Name.ipAddress_oid;
	} else if (avaString.equals("STREET")) {
	    oid = X500Name.streetAddress_oid;
	} else if (avaString.equals("EMAIL") || avaString.equals("EMAILADDRESS")) {
	    oid = X500Name.emailAddress_oid;
	    stringType = DerValue.tag_IA5String;
	} else if (avaString.equals("SERIALNUMBER")) {
	    oid = X500Name.serialNumber_oid;
	} else if (avaString.equals("DC")) {
	    oid = X500Name.domainComponent_oid;
	} else if (avaString.startsWith("OID.")) {
	    // The rest after "OID." is parsed as a dotted OID; upper-casing leaves its digits and dots
	    // unchanged.
	    oid = new ObjectIdentifier(avaString.substring(4));
	} else if (avaString.equals("POSTALCODE")) {
	    oid = X500Name.postalCode_oid;
	} else if (avaString.equals("DNQ")) {
	    oid = X500Name.dnQualifier_oid;
	} else if (avaString.equals("SURNAME")) {
	    oid = X500Name.surName_oid;
	} else if (avaString.equals("GIVENNAME")) {
	    oid = X500Name.givenName_oid;
	} else if (avaString.equals("INITIALS")) {
	    oid = X500Name.initials_oid;
	} else if (avaString.equals("GENERATION")) {
	    oid = X500Name.generationQualifier_oid;
	} else if (avaString.equals("UID")) {
	    oid = X500Name.userid_oid;
	} else {
	    if (debug != null)
	       debug.text(8192L, className, "parseInputStream",
		"unsupported keyword " + avaString);
	    throw new IOException("unsupported keyword " + avaString);
	}

	StringBuffer value = new StringBuffer();
	// Blanks and newlines between '=' and the value are skipped.
	char refChar = (char) input.read();
	while (refChar == ' ' || refChar == '\n') refChar = (char) input.read();
	if (refChar == (char) -1) {
	    if (debug != null)
		 debug.text(8192L, className, "parseInputStream",
		"Incorrect AVA format");
	    throw new IOException ("Incorrect AVA format");
	}
	// After '#', hex digit pairs up to a terminator form a complete DER encoding that is parsed as
	// the value. For example, #0C0141 gives a UTF8String of length 1.
	if (refChar == '#') {
    	    /* ASN.1 encoded DER rep */	
    		if (debug != null)
    		debug.text(8192L, className, "parseInputStream",
    		"AVA parse, hex values!");
	    ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	    int v = 0;
	    int k = 0;
	    // A -1 from read becomes U+FFFF as a char and -1 again as a short, so the end of the
	    // stream is still seen as a terminator.
	    while (!isTerminator((short) (refChar = (char) input.read()), RFC1779)) {
		// Lowercase hex digits are accepted by upper-casing before the lookup.
		int x = digits.indexOf(Character.toUpperCase(refChar));
		if (x == -1) {
		    throw new IOException("AVA parse, invalid hex digit: " + refChar);
		} else if ((k++) % 2 == 1) {
		    // The first digit of a pair is the high nibble: "4" then "1" gives 16*4+1 = 65, the
		    // byte 0x41.
		    v = 16 * v + (byte) x;
		    dataStream.write((byte) v);
		} else {
		    v = (byte) x;
		}
	    }
	    // At least one full pair is required, and a dangling digit is rejected, so every byte is
	    // whole.
	    if (k == 0) {
	        throw new IOException("AVA parse, zero hex digits");
	    } else if (k % 2 == 1) {
	        throw new IOException("AVA parse, odd number of hex digits");
	    }
	    byte dataArray[] = dataStream.toByteArray();
	    this.value = new DerValue(dataArray);
	} else if (refChar == '"') {
	    int valHead = input.read();
	    refChar = (char) valHead;
	    while (valHead != -1 && refChar != '"') {
		if (refChar == '\\') {
		    refChar = (char) input.read();
		}
		value.append(refChar);
		valHead = input.read();
		refChar = (char) valHead;
	    }
	    this.value = new DerValue((byte) stringType, value.toString().trim());
	} else {
	    /* read a string terminated by an unquoted , + ; > or the end of the stream */
	    for ( ; ; ) {
		if (refChar == '\\') {
		    refChar = (char) input.read();
		} 
		value.append(refChar);
		int valHead = input.read();
		refChar = (char) valHead;
		if (valHead == -1
		    || refChar == '+'
		    || refChar == ','
		    || refChar == ';'
		    || refChar == '>') break;
	    }
	    this.value = new DerValue((byte) stringType, value.toString().trim());
	}
	// The tag and string form are cached as in the other constructors.
	if (this.value != null) {
	    valueType = this.value.getTag();
	    try {
		// This may fail; if so, cache the null.
		valueString = this.value.getAsString().trim();
	    } catch (IOException ex) {
		valueString = null;
	    }
	}
	if (debug != null)
		debug.exit(8192L, className, "parseInputStream");
    }

    /**
     * Any of these characters in a value forces quoting in getValue and toKeywordValueString.
     */
    private static final String	specialChars = ",+=\n<>#;";
    /**
     * Version selectors for isCompliant and isTerminator.
     */
    static final int DEFAULT = 1;
    static final int RFC1779 = 2;
    static final int RFC2253 = 3;
    /**
     * Used both to print hex and, through indexOf, to parse it; the position of a character is its
     * value.
     */
    private static final String digits = "0123456789ABCDEF";
    /**
     * Only these keywords are written by name in RFC 1779 output; other types are written as
     * "OID." plus the dotted form.
     */
    private static final ObjectIdentifier RFC1779CompliantOids[] = {
	    X500Name.commonName_oid,
	    X500Name.countryName_oid,
	    X500Name.localityName_oid,
	    X500Name.stateName_oid,
	    X500Name.orgName_oid,
	    X500Name.orgUnitName_oid,
	    X500Name.streetAddress_oid
	};
    /**
     * RFC 2253 adds DC and UID; other types are written as the bare dotted OID.
     */
    private static final ObjectIdentifier RFC2253CompliantOids[] = {
	    X500Name.commonName_oid,
	    X500Name.countryName_oid,
	    X500Name.localityName_oid,
	    X500Name.stateName_oid,
	    X500Name.orgName_oid,
	    X500Name.orgUnitName_oid,
	    X500Name.streetAddress_oid,
	    X500Name.domainComponent_oid,
	    X500Name.userid_oid
	};
	
    /**
     * Folds each run of blanks to one blank, then trims: "  a   b " becomes "a b".
     */
    private String processString (String value) {
	int j		= 0;
	boolean prevBlank	= false;
	char[] valueArray	= new char [value.length()];

	if(debug != null) {
	    debug.entry(16384L, className, "processString", value);
	}

	for (int i = 0; i < value.length(); i++) {
	    if (value.charAt (i) == ' ') {	// blank is embedded.
		if (!prevBlank) {
		    prevBlank = true;
		    valueArray [j++] = value.charAt (i);
		} 
	    } else {
		prevBlank = false;
	    	valueArray [j++] = value.charAt (i);
	    }
	}

	if (debug != null) {
		debug.exit(16384L, className, "processString",
						new String(valueArray).trim());
	}
	return new String(valueArray).trim();
    }

    /**
     * Unlike getValue, the string form is not trimmed first, so leading or trailing blanks lead to
     * quoting.
     */
    private String toKeywordValueString(String keyword) {
	int len = 30;
	StringBuffer sb	= new StringBuffer (len);
	sb.append(keyword);
	sb.append("=");
	try {
	    String stringValue;
		stringValue = isDerString(value, false) ? value.getAsString() : null;
	    
	    if (stringValue == null) {
			byte data [] = value.toByteArray ();

			sb.append ('#');
			for (int i = 0; i < data.length; i++) {
			    sb.append (digits.charAt (0x0f & (data [i] >> 4)));
			    sb.append (digits.charAt (0x0f & data [i]));
			}
	    } else {

			int pos;

			int quoteFlag = 0;
			int length = stringValue.length();
			for (int i = 0; i < specialChars.length(); i++) {
			    if (stringValue.indexOf (specialChars.charAt (i)) != -1) {
			    	quoteFlag = 1;
			    	break;
			    }
			}
			
			if (length > 0 && quoteFlag == 0) {
			    if ((stringValue.charAt(0) == ' ' || stringValue.charAt(0) == '\n' ||
				 stringValue.charAt(length - 1) == ' ' || stringValue.charAt(length - 1) == '\n')) {
				quoteFlag = 1;
			    }
			}
			if (length > 0 && quoteFlag == 0) {
			    /* quote when two blanks or newlines follow each other */
			    boolean wasEOL = false;
			    for (int i = 1; quoteFlag == 0 && i < length - 2; i++) {
			    	if (stringValue.charAt(i) == '\n' || stringValue.charAt(i) == ' ') {
				    if (wasEOL) {
					quoteFlag = 1;
				    } else {
					wasEOL = true;
				    }
				} else {
					wasEOL = false;
				}
			    }
			}
			if (quoteFlag != 0) {
			    sb.append ('\"');
			}
			// escape double quotes and backslashes
			for (pos = 0; pos < length; pos++) {
			    char c = stringValue.charAt (pos);
			    switch (c) {
				case '"':
				case '\\':
					sb.append ('\\');
					sb.append (c);
					break;
				default:
					sb.append (c);
					break;
			    }
			}
			if(quoteFlag != 0) {
			    sb.append ('\"');
			}
	    }
	} catch(IOException e) {
	    throw new IllegalArgumentException("DER Value conversion");
	}
	return sb.toString ();
    }

    /**
     * Non-listed types get an "OID." prefix so the result can be parsed back.
     */
    public String toRFC1779String() {
	String keyword = null;
	if (isCompliant(RFC1779)) {
	    keyword = getName();
	} else {
	    keyword = "OID." + oid.toString();
	}
	return toKeywordValueString(keyword);
    }
   
    public String toRFC2253CanonicalString() {
	StringBuffer sb	= new StringBuffer (100);
	sb.append (getName());
	sb.append ('=');
	String stringValue;
	
	// string rep per 2253 section 2.4 (optimize non-escaping case)
	if ((sb.charAt(0) >= '0' && sb.charAt(0) <= '9') || !isDerString(value, true)) {
	
		// non-string types and numeric keywords are written as #hex
		byte data[] = null;
		try {
		    data = value.toByteArray();
		} catch (IOException e) {
		    if (debug != null) {
				debug.exit(16384L, className, "toRFC2253CanonicalString_1",
								"DER Value conversion");
			    }
			throw new IllegalArgumentException("DER Value conversion");
		}
	
		sb.append ('#');
		for (int i = 0; i < data.length; i++) {
			byte currentb;
		    currentb = data[i];
		    // Canonical hex is lowercase over the whole DER encoding: bytes 13 01 41 give
		    // "#130141". With the mask, >>> and >> give the same nibble here.
		    sb.append (Character.forDigit (0x0f & (currentb >>> 4), 16));
		    sb.append (Character.forDigit (0x0f & currentb, 16));
		}
	
	} else {
	
		// handle most strings here, and strip leading/trailing whitespace
		byte bytes[] = null;
		try {
			switch (value.getTag()) {
			case DerValue.tag_BMPString:
				bytes = value.getBMPString ();
				break;
			default:
				bytes = value.getData().toByteArray();
	        	if (bytes == null) {
					DerInputStream dis = value.getData();
					dis.reset();
					bytes = dis.toByteArray();
				}
				break;
			}
			// Content bytes other than BMPString are decoded as UTF-8, which matches
			// PrintableString for its ASCII characters.
			stringValue = new String(bytes, "UTF8");
		} catch (IOException e) {
		    if (debug != null) {
				    debug.exit(16384L, className, "toRFC2253CanonicalString_2", "DER Value conversion");
		    }
			throw new IllegalArgumentException("DER Value conversion");
		}	
	
		// characters that get a backslash escape
		final String noQuote = ",=<>;\"\\";
	
		char charray[] = stringValue.toCharArray();
		StringBuffer newsb = new StringBuffer (2 * stringValue.length());
	
		// escape leading #, which otherwise starts a data type.
		// do this before stripping spaces or we may split them into two valid strings.
		if (charray.length > 0 && charray[0] == '#')
			    newsb.append ('\\');
	
		// strip leading whitespace
		int charnum = 0;
		while (charnum < charray.length && Character.isWhitespace(charray[charnum])) charnum++;
	
		// strip trailing whitespace
		int last = charray.length - 1;
		while (last >= 0 && Character.isWhitespace(charray[last])) last--;
	
		// fold runs of inner whitespace to their first character
		boolean skip = false;
		// Leading and trailing whitespace has already been cut off. Inner runs keep only their
		// first character, so "a \t b" becomes "a b" before escaping.
		while (charnum <= last) {
			char currentc = charray[charnum];
		    if (Character.isWhitespace(currentc)) {
		    	if (skip) {
		    		charnum++;
		    		continue;
				} else {
					skip = true;
					newsb.append(currentc);
					charnum++;
					continue;
				}
			} else {
				skip = false;
			}
	
			if (noQuote.indexOf(currentc) >= 0)
		    	newsb.append ('\\');
				newsb.append(currentc);
				charnum++;
			
		}
	
		sb.append(new String(newsb));
	}
	
	// fold case through upper then lower case
	String retString = new String(sb).toUpperCase(Locale.US).toLowerCase(Locale.US);
	if (debug != null) {
		debug.exit(16384L, className, "toRFC2253CanonicalString", "DONE");
	}
	// After the case folding, compatibility decomposition maps equivalent forms to one spelling;
	// for example, the ligature U+FB01 becomes "fi".
	return Normalizer.normalize(retString, Normalizer.DECOMP_COMPAT, 0);
	
    }

    public String toRFC2253String() {
	StringBuffer sb	= new StringBuffer (100);
	String keyword;
	if (isCompliant(RFC2253)) {
	    keyword = getName();
	} else {
	    // A bare dotted OID starts with a digit, which forces the hex value form below.
	    keyword = oid.toString();
	}
	sb.append(keyword);
	sb.append('=');
	String stringValue;
	if ((sb.charAt(0) >= '0' && sb.charAt(0) <= '9') || !isDerString(value, false)) {
	    byte data[] = null;
		try {
		    data = value.toByteArray();
		} catch (IOException e) {
		    throw new IllegalArgumentException("DER Value conversion");
		}
	
		// non-string values and numeric keywords are written as #hex
	
		sb.append ('#');
		for (int i = 0; i < data.length; i++) {
		    sb.append (Character.forDigit (0x0f & (data [i] >>> 4), 16));
		    sb.append (Character.forDigit (0x0f & data [i], 16));
		}
	
	} else {
	
		// handle most strings here, escaping leading/trailing whitespace
		
		byte bytes[] = null;
		try {
			switch (value.getTag()) {
			case DerValue.tag_BMPString:
				bytes = value.getBMPString ();
				break;
			default:
				DerInputStream dis = value.getData();
				dis.reset();
				bytes = dis.toByteArray();
				break;
			}
			stringValue = new String(bytes, "UTF8");
		} catch (IOException e) {
		    throw new IllegalArgumentException("DER Value conversion");
		}	
	
		// characters that get a backslash escape
		final String noQuote = ",=+<>#;\"\\";
		char charray[] = stringValue.toCharArray();
		StringBuffer newsb = new StringBuffer (2 * stringValue.length());
	
		// find leading whitespace
		int first = 0;
		while (first < charray.length && (charray[first] == ' ' || charray[first] == '\r')) first++;
	
		// find trailing whitespace
		int last = charray.length - 1;
		while (last >= 0 && (charray[last] == ' ' || charray[last] == '\r')) last--;
	
		int charnum = 0;
		while (charnum < charray.length) {
			char currentc = charray[charnum];
			// '#' and '+' are escaped anywhere in the value, not only at the start.
			if (charnum < first || charnum > last || noQuote.indexOf(currentc) >= 0) {
		    	newsb.append ('\\');
		    }
		    newsb.append(currentc);
		    charnum++;
		}
	
		sb.append(new String(newsb));
	}
	
	return new String (sb);
	
    }

    public String toString ()
    {
	if (debug != null) {
		debug.entry(16384L, className, "toString");
	}
	// Uses getName and getValue, giving for example CN=abc, or CN="a,b" when quoting applies.
	String retString = getName() + "=" + getValue();
	if (debug != null) {
	debug.exit(16384L, className, "toString", retString);
	}
	return retString;
    }
}
