package com.ibm.sslite;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests the data to be signed.
 */
class CryptoUtils {
	static int DEFAULT_MODE = 3;

	/**
	 * Digests len bytes of data at off: SHA-1 for DIGEST_SHA1, MD5 for DIGEST_MD5,
	 * else MD5 followed by SHA-1. The other arguments are not used here.
	 */
	static byte[] transform(int mode, int flags, byte[] data, int off, int len, byte[] out, int outOff) {
		try {
			if (mode == CryptoEngine.DIGEST_SHA1 || mode == CryptoEngine.DIGEST_MD5) {
				MessageDigest md = MessageDigest.getInstance(mode == CryptoEngine.DIGEST_SHA1 ? "SHA-1" : "MD5");
				md.update(data, off, len);
				return md.digest();
			}
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			md5.update(data, off, len);
			sha.update(data, off, len);
			byte[] a = md5.digest();
			byte[] b = sha.digest();
			byte[] result = new byte[a.length + b.length];
			System.arraycopy(a, 0, result, 0, a.length);
			System.arraycopy(b, 0, result, a.length, b.length);
			return result;
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(1);
		}
	}
}
