package com.ibm.security.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An object that can write itself in DER.
 */
public interface DerEncoder {

    void derEncode(OutputStream out) throws IOException;
}
