package com.ibm.net.ssl.www.protocol.http;

/**
 * Stream over a response body. A reusable stream has read the whole
 * message, so its connection can serve the next request.
 */

interface ResponseStream {
    boolean isReusable();
}
