package com.ibm.security.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import javax.security.auth.x500.X500Principal;
import org.junit.jupiter.api.Test;

class X500NameTest {

    @Test
    void fromString() throws IOException {
        // the quoted value leaves ", C=US" for the name to skip the separator of
        X500Name name = new X500Name("CN=Duke, OU=Java, O=\"Example, Inc.\" , C=US ");
        assertEquals("CN=Duke, OU=Java, O=\"Example, Inc.\", C=US", name.toString());
        assertEquals(name.toString(), name.getName());
        assertEquals("Duke", name.getCommonName());
        assertNull(new X500Name("O=Example").getCommonName());
        assertThrows(IOException.class, () -> new X500Name("CN=Duke, Example"));
    }

    @Test
    void fromDer() throws IOException {
        // DER holds the most specific name last; the string form puts it first
        byte[] der = new X500Principal("CN=Duke, OU=Java + O=Example, C=US").getEncoded();
        X500Name name = new X500Name(der);
        assertEquals("CN=Duke, OU=Java, O=Example, C=US", name.toString());
        assertEquals("Duke", name.getCommonName());
    }

    @Test
    void badDer() {
        // a SET where the SEQUENCE belongs, a SEQUENCE where a SET belongs, a short length
        assertThrows(IOException.class, () -> new X500Name(new byte[] {0x31, 0}));
        assertThrows(IOException.class, () -> new X500Name(new byte[] {0x30, 2, 0x30, 0}));
        assertThrows(IOException.class, () -> new X500Name(new byte[] {0x30, 3, 0x31, 0}));
    }
}
