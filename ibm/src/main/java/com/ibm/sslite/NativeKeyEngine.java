/*
 * Keeps a private key that stays in native code: signing and export go to NativeBridge, and the
 * key reports itself as not extractable. Both operations first require state 2 or 5. Signing may
 * first transform the message according to digest flags. On one particular failure it makes a
 * single reflective static call and then retries once. Errors from the bridge become
 * CryptoException codes, read from the message text when it has a known prefix.
 */
package com.ibm.sslite;

class NativeKeyEngine extends CryptoEngine {

	/**
	 * Set only by the first constructor, which takes a raw key buffer.
	 */
	byte[][] certificates;

	String algorithm, provider;

	int keyType;

	/**
	 * Cached by the first reflective retry and shared by all instances, so later retries skip the
	 * class lookup.
	 */
	static Class parameterClass;

	NativeKeyEngine(CryptoContext context, byte[] buffer, String alias, byte[][] certificates) {
		super(buffer, alias);
		this.context = context;
		this.certificates = certificates;
	}

	NativeKeyEngine(CryptoContext context, CryptoUtils buffer, String alias,
					String algorithm, String provider, int keyType) {
		super(buffer, null, alias);
		this.context = context;
		this.algorithm = algorithm;
		this.provider = provider;
		this.keyType = keyType;
	}

	/**
	 * Native keys never leave the engine in plain form.
	 */
	boolean isExtractable() {
		return false;
	}

	public byte[] generateSignature(byte[] message, int offset, int length,
					int flags) {
		if (state != 2 && state != 5)
			throw new CryptoException(1);

		// The low 16 bits pick the digest. Only bits within 7 are accepted, and bit 0x01000000 is
		// allowed only together with DIGEST_MD5_SHA1.
		final int algorithmFlags = flags & 0x0000ffff;

		if (algorithmFlags != 0) {
			if ((algorithmFlags & ~7) != 0
				|| (flags & 0x01000000) != 0
				&& algorithmFlags != CryptoEngine.DIGEST_MD5_SHA1)
				throw new CryptoException(1);
			// The transformed bytes replace the input, so the whole result is signed from offset
			// 0.
			message = CryptoUtils.transform(algorithmFlags, 0, message, offset,
							length, null, 0);
			offset = 0;
			length = message.length;
		}

		// The loop runs at most twice. A second pass happens only after the reflective call below.
		for (boolean retry = false;;) {
			try {
				// The bridge gets 32771 for MD5, 32772 for SHA1 and 32776 for everything else,
				// including no digest flags.
				return NativeBridge.sign(
								message,
								offset,
								length,
								this,
								algorithmFlags == CryptoEngine.DIGEST_MD5 ? 32771
												: algorithmFlags == CryptoEngine.DIGEST_SHA1 ? 32772
																: 32776);
			} catch (Throwable t) {
				// The exception type is matched by class name, not by instanceof.
				String exceptionName = t.getClass().getName();
				// on this exception, invoke a static method reflectively and retry once
				if (!retry && exceptionName.equals(decryptString(""))) {
					try {
						Class targetClass = Class.forName(decryptString(""));
						Class[] methodTypes = new Class[1];
						if (parameterClass == null)
							methodTypes[0] = parameterClass = loadClass(decryptString(""));
						else
							methodTypes[0] = parameterClass;
						Object[] methodArgs = new Object[1];
						methodArgs[0] = decryptString("");
						targetClass.getMethod(
										decryptString(""),
										methodTypes).invoke(targetClass,
										methodArgs);
					} catch (Exception ignored) {
						/* ignore at this level */}
					// This is set even when the reflective call failed, so a second identical
					// failure falls through to the error mapping.
					retry = true;
					continue;
				}
				// A matching message carries a two-digit decimal code at characters 19–20. For
				// example, "07" there gives CryptoException(7). Any other failure maps to code 15.
				if (t.getMessage().startsWith(decryptString("")))
					throw new CryptoException(
							Integer.parseInt(t.getMessage().substring(19, 21)));
				throw new CryptoException(15);
			}
		}
	}

	/**
	 * Uses the same state gate and message-code parsing as signing, but falls back to code 1.
	 */
	public byte[] exportKey() throws CryptoException {
		if (state != 2 && state != 5)
			throw new CryptoException(1);
		try {
			return NativeBridge.export(this);
		} catch (Throwable t) {
			if (t.getMessage().startsWith(decryptString("")))
				throw new CryptoException(
							Integer.parseInt(t.getMessage().substring(19, 21)));
			throw new CryptoException(1);
		}
	}

	/**
	 * Any request with b1 set is refused with code 1 before the base check runs.
	 */
	public synchronized int checkAccess(AccessMode mode, boolean b1, boolean b2) {
		if (b1)
			throw new CryptoException(1);
		return super.checkAccess(mode, b1, b2);
	}

	/**
	 * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * XORs each character with a key that cycles through five values by index mod 5. Applying it
	 * twice gives back the input.
	 */
	private static String decryptString(String str) {
		final char[] chars = str.toCharArray();
		int count = chars.length, i = 0;
		do {
			final char[] iArr = chars;
			final int idx = i;
			int key;
			switch (i % 5) {
			case 0:
				key = 'c';
				break;
			case 1:
				key = 'w';
				break;
			case 2:
				key = 0x14;
				break;
			case 3:
				key = 0x1d;
				break;
			default:
				key = '\\';
				break;
			}
			iArr[idx] = (char) (iArr[idx] ^ key);
		} while (++i < count);
		return new String(chars);
	}
}
