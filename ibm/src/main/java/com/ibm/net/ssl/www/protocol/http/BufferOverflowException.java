package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown when the output buffer is full.
 */

public class BufferOverflowException extends CharConversionException {
}
