/*
 * Adds a key store to CryptoContext. loadKeyStore keeps the store and its password and adds every
 * certificate entry as a trusted issuer. isTrusted walks a chain and compares each link with those
 * issuers. loadKey reads a private key with the kept password, so loadKeyStore must run first.
 */
package com.ibm.sslite;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * A context over a key store: its trusted certificates and its keys.
 */
public class KeyProvider extends CryptoContext {
	String providerName;
	private KeyStore keyStore;
	private char[] password;

	public KeyProvider() {
	}

	public void loadKeyStore(KeyStore keyStore, char[] password) throws GeneralSecurityException {
		this.keyStore = keyStore;
		this.password = password;
		providerName = keyStore.getProvider().getName();
		Enumeration aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			// Only certificate entries become issuers; key entries are left for loadKey.
			if (keyStore.isCertificateEntry(alias))
				addIssuer(new CryptoEngine(keyStore.getCertificate(alias).getEncoded(), alias), 0);
		}
	}

	/**
	 * True when a certificate of the chain is a trusted one of the key store.
	 */
	public boolean isTrusted(CryptoEngine chain, boolean local) throws CertificateException {
		// The walk stops at a null issuer or at a link that is its own issuer, so a self-link
		// cannot loop forever.
		for (CryptoEngine node = chain; node != null; node = node.issuer == node ? null : node.issuer) {
			for (int i = 0; i < issuers.size(); i++) {
				// Whole encodings are compared, so only an identical certificate matches, not one
				// that merely has the same name.
				if (Arrays.equals(node.getEncoded(), ((CryptoEngine) issuers.elementAt(i)).getEncoded()))
					return true;
			}
		}
		return false;
	}

	PrivateKey loadKey(String alias, String keyLabel) throws GeneralSecurityException {
		return (PrivateKey) keyStore.getKey(alias, password);
	}
}
