package com.ibm.jsse;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

/**
 * Opens a key or trust store URL for reading.
 */
final class KeyUrlStreamAction implements PrivilegedExceptionAction {
	private URL url;

	KeyUrlStreamAction(URL url) {
		this.url = url;
	}

	public Object run() throws IOException {
		return url.openStream();
	}
}
