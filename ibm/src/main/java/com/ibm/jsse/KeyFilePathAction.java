package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Gives the absolute path of a key or trust store file.
 */
final class KeyFilePathAction implements PrivilegedAction {
	private File file;

	KeyFilePathAction(File file) {
		this.file = file;
	}

	public Object run() {
		return file.getAbsolutePath();
	}
}
