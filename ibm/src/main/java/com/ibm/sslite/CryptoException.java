package com.ibm.sslite;

/**
 * A failure of the crypto layer, with its reason code.
 */
public class CryptoException extends RuntimeException {
	public int reason;

	public CryptoException(int reason) {
		super("reason " + reason);
		this.reason = reason;
	}
}
