/*
 * Signs and decrypts with a java.security PrivateKey through JCA Signature and Cipher. The key is
 * either supplied directly or loaded on first use from a KeyProvider context and then cached. Each
 * operation tries the context's provider name first, then each entry of providerNames in order,
 * and returns the first success. Digest flags choose the signature algorithm name, and some cases
 * keep a second name to use after a NoSuchAlgorithmException. Unsupported flags, a missing key or
 * other caught failures end in CryptoException(1).
 */
package com.ibm.sslite;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

public class PrivateKeyEngine extends CryptoEngine {

	/**
	 * May be null until the first operation loads it from the context.
	 */
	PrivateKey privateKey;

	/**
	 * Fallback JCA providers, tried in array order after the context's own provider. Null means
	 * there are none.
	 */
	String[] providerNames;

	PrivateKeyEngine(byte[] buffer, String keyLabel, PrivateKey key) {
		super(buffer, null, keyLabel);
		// The state is 2 when a buffer is given and 5 without one.
		state = buffer != null ? 2 : 5;
		privateKey = key;
	}

	public PrivateKeyEngine(
					byte[] buffer,
					String alias,
					PrivateKey key,
					String[] providerNames) {

		super(buffer, null, alias);
		state = buffer != null ? 2 : 5;
		privateKey = key;
		this.providerNames = providerNames;
	}

	public byte[] generateSignature(
					byte[] message,
					int offset,
					int length,
					int flags) {

		try {
			// A missing key is loaded using the alias and the label from context.resolve. This
			// also overwrites keyLabel and caches the key for later calls.
			if (privateKey != null
				|| context instanceof KeyProvider
					&& (privateKey =
						((KeyProvider) context).loadKey(
							alias,
							keyLabel = (String) context.resolve(this, true)))
						!= null) {
				String signatureAlgorithm = null, digestAlgorithm = null;

				// Breaking out of this block leaves without signing and ends at the
				// CryptoException(1) below.
				signatureConvert: {

					final int algorithmFlags = flags & 0x0000ffff;
					// For kind 0, only SHA1 or no digest flags are accepted, and bit 0x01000000 is
					// refused.
					if (kind == 0) {
						if ((flags & 0x01000000) != 0)
							break signatureConvert;
						if (algorithmFlags == CryptoEngine.DIGEST_SHA1)
							signatureAlgorithm = decodeString("");
						else if (algorithmFlags != 0)
							break signatureConvert;
						else
							signatureAlgorithm = decodeString("");
					} else if (algorithmFlags != 0) {
						// Uses the same flag rule as the native engine: only bits within 7, and
						// 0x01000000 only with DIGEST_MD5_SHA1.
						if ((algorithmFlags & ~7) != 0
							|| (flags & 0x01000000) != 0
							&& algorithmFlags != CryptoEngine.DIGEST_MD5_SHA1)
							break signatureConvert;
						if (algorithmFlags == CryptoEngine.DIGEST_SHA1) {
							signatureAlgorithm = decodeString("");
						} else if (algorithmFlags == CryptoEngine.DIGEST_MD5)
							signatureAlgorithm = decodeString("");
						else if (algorithmFlags == CryptoEngine.DIGEST_MD5_SHA1) {
							// The combined digest case transforms the message with DEFAULT_MODE
							// and signs the whole result. It also sets a second algorithm name to
							// use if the first is unavailable.
							message =
								CryptoUtils.transform(
									CryptoUtils.DEFAULT_MODE,
									0,
									message,
									offset,
									length,
									null,
									0);
							offset = 0;
							length = message.length;
							digestAlgorithm = decodeString("");
							signatureAlgorithm = decodeString("");
						} else if (algorithmFlags == CryptoEngine.FLAG_D)
							signatureAlgorithm =
								decodeString("");
						else
							break signatureConvert;
					} else {
						// With no digest flags and a nonzero kind, both a primary and a fallback
						// name are set.
						digestAlgorithm = decodeString("");
						signatureAlgorithm = decodeString("");
					}

					String jceName =
						context instanceof KeyProvider
							? ((KeyProvider) context).providerName
							: null;

					// Starting at -1 makes the first pass use the context's provider. For example,
					// with two providerNames, the tries go to the context provider, then
					// providerNames[0], then providerNames[1], and the loop stops when i reaches
					// 2.
					int i = -1;
					int count =
						providerNames == null ? 0 : providerNames.length;

					// try the context's provider first, then each listed provider
					do {
						// A null name, such as when the context is not a KeyProvider, skips
						// straight to the next provider.
						if (jceName != null) {
							try {
								Signature signatureEngine =
									Signature.getInstance(
										signatureAlgorithm,
										jceName);

								signatureEngine.initSign(privateKey);

								signatureEngine.update(
									message,
									offset,
									length);

								return signatureEngine.sign();

							} catch (NoSuchAlgorithmException nsaex) {
								// switch once to the alternative algorithm name
								if (digestAlgorithm != null
									&& digestAlgorithm != signatureAlgorithm) {
									signatureAlgorithm = digestAlgorithm;
									digestAlgorithm = null;
									// Continue jumps to the always-true loop condition, so the
									// same provider is retried with the fallback name without
									// advancing i. Clearing digestAlgorithm limits this to one
									// switch.
									continue;
								}
							} catch (Throwable ignored) {/* ignore */
							}
						}

						if (++i == count)
							break;
						jceName = providerNames[i];
					} while (true);
					throw new CryptoException(11);
				}
			}
		} catch (Exception ignored) {/* ignore at this level */
		}
		// Failures caught above, such as a missing key, end here as code 1.
		throw new CryptoException(1);
	}

	/**
	 * Only decrypts when flags is 0 and the kind is nonzero. The key is resolved and cached the
	 * same way as for signing.
	 */
	byte[] decrypt(int flags, Object pmOrIV, byte[] buffer, int offset, int length) {
		try {
			if (flags == 0
				&& kind != 0
				&& (privateKey != null
					|| context instanceof KeyProvider
						&& (privateKey =
							((KeyProvider) context).loadKey(
								alias,
								keyLabel =
									(String) context.resolve(this, true)))
							!= null)) {
				String jceName =
					context instanceof KeyProvider
						? ((KeyProvider) context).providerName
						: null;

				int i = -1;
				int count = providerNames == null ? 0 : providerNames.length;
				// Uses the same provider order as signing but has no fallback algorithm name.
				do {
					if (jceName != null) {
						try {
							Cipher ce = Cipher.getInstance(
									decodeString(""),
									jceName);

							ce.init(Cipher.DECRYPT_MODE, privateKey);

							// The first provider that decrypts successfully wins. Any error moves
							// on to the next provider.
							return ce.doFinal(buffer, offset, length);

						} catch (Throwable ignored) {/* ignore */
						}
					}
					if (++i == count)
						break;
					jceName = providerNames[i];
				} while (true);
				throw new CryptoException(11);
			}
		} catch (Throwable ignored) {/* ignore at this level */
		}
		// The Throwable catch above turns every failure, including running out of providers, into
		// code 1.
		throw new CryptoException(1);

	}

	/**
	 * Uses the same cycling XOR scheme as in NativeKeyEngine, but with different keys.
	 */
	private static String decodeString(final String str) {
		final char[] chars = str.toCharArray();
		int count = chars.length, i = 0;
		do {
			final char[] iArr = chars;
			final int idx = i;
			int key;
			switch (i % 5) {
				case 0:
					key = '[';
					break;
				case 1:
					key = 'c';
					break;
				case 2:
					key = '4';
					break;
				case 3:
					key = 'f';
					break;
				default:
					key = 'R';
					break;
			}
			iArr[idx] = (char) (iArr[idx] ^ key);
		} while (++i < count);
		return new String(chars);
	}
}
