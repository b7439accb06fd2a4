package com.ibm.net.ssl.www.protocol.http;

/**
 * Charset of the request header lines.
 */

public class HttpEncoding {
    public static String charsetName = "ISO-8859-1";
}
