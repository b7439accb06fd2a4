package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The certificates a TLS peer works with: the trusted issuers, encoded as the
 * list of their names.
 */
public class CryptoContext {
	Vector issuers = new Vector();

	public CryptoContext() {
	}

	// the certificate becomes one of this context's; nothing else comes with it
	public CryptoEngine importCertificate(CryptoEngine engine, Object key) {
		engine.context = this;
		return engine;
	}

	public void addIssuer(CryptoEngine engine, int type) {
		issuers.addElement(engine);
	}

	/**
	 * Each issuer's subject name as a two-byte length and the DER name.
	 */
	public byte[] encodeTrustedIssuers() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < issuers.size(); i++) {
			byte[] name = ((CryptoEngine) issuers.elementAt(i)).certificate.getSubjectX500Principal().getEncoded();
			out.write(name.length >> 8);
			out.write(name.length);
			out.write(name, 0, name.length);
		}
		return out.toByteArray();
	}

	Object resolve(CryptoEngine engine, boolean forKey) {
		return engine.alias;
	}
}
