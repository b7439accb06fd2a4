/*
 * Tests building an AVA from a string such as "CN=v" or from DER read inside a SET. The cases
 * cover the keyword table, quoting, escapes and #hex values, the exact parse error messages, the
 * RFC 1779, RFC 2253 and canonical output forms, and equality, which ignores case and runs of
 * spaces in string values.
 */
package com.ibm.security.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import java.io.IOException;
import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class AVATest {

    /**
     * The "ff" prefix keeps leading zero bytes that BigInteger would drop, and the last
     * hex.length()/2 bytes are then copied out. For "00ab", "ff00ab" gives 00 ff 00 ab, with a
     * sign byte, and the last two bytes are 00 ab.
     */
    static byte[] bytes(String hex) {
        byte[] b = new BigInteger("ff" + hex, 16).toByteArray();
        byte[] r = new byte[hex.length() / 2];
        System.arraycopy(b, b.length - r.length, r, 0, r.length);
        return r;
    }

    /** The first AVA inside a SET whose contents are the given hex. */
    static AVA fromDer(String hex) throws IOException {
        DerOutputStream set = new DerOutputStream();
        set.write(bytes(hex));
        DerOutputStream out = new DerOutputStream();
        // 0x31 is the SET tag. getData gives a stream over the SET's contents, and the AVA
        // constructor reads its SEQUENCE from there.
        out.write((byte) 0x31, set);
        DerInputStream in = new DerValue(out.toByteArray()).getData();
        return new AVA(in);
    }

    @Test
    void everyKeyword() throws IOException {
        String[] names = {"CN", "C", "L", "ST", "O", "OU", "T", "IP", "STREET", "DC", "DNQ",
            "SURNAME", "GIVENNAME", "INITIALS", "GENERATION", "EMAILADDRESS", "UID",
            "SERIALNUMBER", "POSTALCODE"};
        for (String name : names) {
            // Keywords match in any case, spaces around the keyword and after '=' are dropped, and
            // the output uses the upper-case keyword.
            AVA ava = new AVA(" " + name.toLowerCase() + " =  v");
            assertEquals(name + "=v", ava.toString());
            assertEquals(name, ava.getName());
        }
        assertEquals("ST=v", new AVA("S=v").toString());
        assertEquals("OID.1.2.3.4=v", new AVA("OID.1.2.3.4=v").toString());
        assertEquals(X500Name.commonName_oid, new AVA("OID.2.5.4.3=v").getOID());
        // A CN value is a PrintableString even with '@' in it, while EMAIL gives an IA5String and
        // prints as EMAILADDRESS.
        assertEquals(DerValue.tag_PrintableString, new AVA("CN=a@b").getDerValue().getTag());
        AVA email = new AVA("EMAIL=a@b");
        assertEquals("EMAILADDRESS=a@b", email.toString());
        assertEquals(DerValue.tag_IA5String, email.getDerValue().getTag());
    }

    @Test
    void quotedEscapedAndHexValues() throws IOException {
        assertEquals("CN=\"a,b\"", new AVA("CN=\"a,b\"").toString());
        // An escaped comma prints quoted, the same as the quoted input one line above.
        assertEquals("CN=\"a,b\"", new AVA("CN=a\\,b").toString());
        // getValue returns the value with its backslash escapes as written.
        assertEquals("say \\\"hi\\\"", new AVA("CN=say \\\"hi\\\"").getValue());
        // The value is DER bytes: tag 0x0c (UTF8String), length 1, then 0x41, which prints as A.
        AVA hex = new AVA("CN=#0c0141");
        assertEquals("CN=A", hex.toString());
        assertEquals(DerValue.tag_UTF8String, hex.getDerValue().getTag());
        // a value of no string type, here an INTEGER, is written as #hex
        AVA integer = new AVA("CN=#020101");
        assertEquals("CN=#020101", integer.toString());
        assertEquals("CN=#020101", integer.toRFC1779String());
        // a quote with nothing after it gives an empty value
        assertEquals("", new AVA("CN=\"").getValue());
    }

    @Test
    void badStrings() {
        // Each case pairs an input with the exact IOException message it must give. For example,
        // "#0C02" declares a length of 2 but carries no content bytes.
        String[][] cases = {
            {"CNDuke", "Incorrect AVA format"},
            {"XX=1", "unsupported keyword XX"},
            {"OID.1.x=1", "Bad object identifier: 1.X"},
            {"CN=#", "AVA parse, zero hex digits"},
            {"CN=#0C0", "AVA parse, odd number of hex digits"},
            {"CN=#0G", "AVA parse, invalid hex digit: G"},
            {"CN=#0C02", "DER length does not match the data"},
            {"CN=", "Incorrect AVA format"},
            {"CN=  ", "Incorrect AVA format"},
        };
        for (String[] c : cases) {
            IOException e = assertThrows(IOException.class, () -> new AVA(c[0]), c[0]);
            assertEquals(c[1], e.getMessage(), c[0]);
        }
    }

    @Test
    void derRoundTrip() throws IOException {
        AVA ava = new AVA("CN=Duke");
        DerOutputStream out = new DerOutputStream();
        ava.derEncode(out);
        // SEQUENCE { OID 2.5.4.3, PrintableString "Duke" }
        assertArrayEquals(bytes("300b0603550403130444756b65"), out.toByteArray());
        // Parsing the bytes just written gives an AVA equal to the one that wrote them.
        AVA back = fromDer("300b0603550403130444756b65");
        assertEquals(ava, back);
        assertEquals("CN=Duke", back.toString());
        assertEquals(X500Name.commonName_oid, back.getOID());
        // a BMPString value
        assertEquals("CN=Du", fromDer("300b06035504031e0400440075").toRFC2253String());
    }

    @Test
    void badDer() {
        // a SET, not a SEQUENCE; then three bytes after the value
        IOException e = assertThrows(IOException.class, () -> fromDer("3100"));
        assertEquals("X500 AVA, not a sequence", e.getMessage());
        // The SEQUENCE length 0x0b counts the OID (5 bytes), the value (3) and the 3 bytes 05 01
        // 00.
        e = assertThrows(IOException.class, () -> fromDer("300b0603550403130141050100"));
        assertEquals("AVA, extra bytes = 3", e.getMessage());
    }

    @Test
    void rfcForms() throws IOException {
        // Spaces at either end are trimmed. RFC 1779 quotes the value to keep its inner runs of
        // spaces, RFC 2253 leaves them bare, and the canonical form lowercases and collapses each
        // run to one space.
        AVA cn = new AVA("CN=  Duke   Of  Earl ");
        assertEquals("CN=\"Duke   Of  Earl\"", cn.toRFC1779String());
        assertEquals("CN=Duke   Of  Earl", cn.toRFC2253String());
        assertEquals("cn=duke of earl", cn.toRFC2253CanonicalString());

        // keywords outside RFC 1779 get "OID.", outside RFC 2253 a dotted OID and #hex
        AVA t = new AVA("T=Boss");
        assertEquals("OID.2.5.4.12=Boss", t.toRFC1779String());
        // The #hex is the DER PrintableString holding Boss.
        assertEquals("2.5.4.12=#1304426f7373", t.toRFC2253String());
        assertEquals("UID=x", new AVA("UID=x").toRFC2253String());

        // RFC 2253 escapes + and , with backslashes instead of quoting the value.
        assertEquals("CN=a\\+b\\,c", new AVA("CN=\"a+b,c\"").toRFC2253String());
        // The PrintableString here holds " a ". A leading or trailing space is escaped in RFC
        // 2253.
        assertEquals("CN=\\ a\\ ", new AVA("CN=#1303206120").toRFC2253String());
        // A leading # is escaped so it is not read as a hex value.
        assertEquals("cn=\\#a\\,b", new AVA("CN=\"#A,B\"").toRFC2253CanonicalString());
        // canonical form: IA5String as hex, compatibility decomposition of the ligature U+FB01
        assertEquals("emailaddress=#16046140622e", new AVA("EMAIL=a@b.").toRFC2253CanonicalString());
        assertEquals("cn=fi", new AVA("CN=#0c03efac81").toRFC2253CanonicalString());
    }

    @Test
    void equalsAndHashCode() throws IOException {
        // Both values are PrintableStrings, so equality and the hash use the canonical form, which
        // ignores case and extra spaces.
        AVA a = new AVA("CN=Duke  Of Earl");
        AVA b = new AVA("cn= duke of   earl");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(new AVA("CN=Duke"), new AVA("CN=duke"));
        // UTF8String keeps case; types and attributes must match
        assertNotEquals(new AVA("CN=#0c0141"), new AVA("CN=#0c0161"));
        assertNotEquals(new AVA("CN=A"), new AVA("CN=#0c0141"));
        assertNotEquals(new AVA("CN=A"), new AVA("O=A"));
        // An AVA never equals a String, even one holding its own text.
        assertNotEquals(new AVA("CN=A"), "CN=A");
    }
}
