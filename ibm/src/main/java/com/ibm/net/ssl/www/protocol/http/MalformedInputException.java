package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown when the input is not a legal character sequence.
 */

public class MalformedInputException extends CharConversionException {
}
