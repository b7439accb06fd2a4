package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Tells whether a key or trust store file exists.
 */
final class KeyFileExistsAction implements PrivilegedAction {
	private File file;

	KeyFileExistsAction(File file) {
		this.file = file;
	}

	public Object run() {
		return file.exists() ? Boolean.TRUE : Boolean.FALSE;
	}
}
