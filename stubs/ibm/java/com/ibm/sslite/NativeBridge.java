// Stand-in for the bridge to a native crypto device (a native library):
// no device is present, so every call fails as it does when the library is absent.
package com.ibm.sslite;

class NativeBridge {

	static byte[] sign(byte[] message, int offset, int length, CryptoEngine key, int algorithm) {
		throw new UnsatisfiedLinkError("no native crypto device");
	}

	static byte[] export(CryptoEngine key) {
		throw new UnsatisfiedLinkError("no native crypto device");
	}
}
