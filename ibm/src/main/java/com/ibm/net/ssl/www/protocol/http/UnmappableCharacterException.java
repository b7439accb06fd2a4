package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown when a character has no mapping in the target charset.
 */

public class UnmappableCharacterException extends CharConversionException {
}
