package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;

/**
 * The outgoing request, as an authorization key sees it.
 */

interface HttpRequest {
    void setHeader(String name, String value);

    URL getURL();

    String getMethod();
}
