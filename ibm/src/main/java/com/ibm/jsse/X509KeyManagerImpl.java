/*
 * Loads every usable private key and its certificate chain from a key store into two tables keyed
 * by alias, during construction. After that it answers the JSSE alias and key queries from those
 * tables alone. Client and server choice both go through one filter. That filter matches the key's
 * algorithm name and, when issuers are given, an issuer found anywhere in the chain.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * A key manager over the private keys of a key store and their X.509 chains.
 */
final class X509KeyManagerImpl implements X509KeyManager {
	/**
	 * keys and chains always hold the same aliases, because the constructor fills both together.
	 */
	private Hashtable keys = new Hashtable();
	private Hashtable chains = new Hashtable();

	X509KeyManagerImpl(KeyStore keyStore, char[] password)
	throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		Enumeration aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			if (!keyStore.isKeyEntry(alias))
				continue;
			// One password opens every entry; an entry it cannot open throws and ends the whole
			// load.
			Key key = keyStore.getKey(alias, password);
			Certificate[] chain = keyStore.getCertificateChain(alias);
			if (key instanceof PrivateKey && chain != null && chain.length > 0
				&& chain[0] instanceof X509Certificate) {
				// The chain is copied into an X509Certificate array, and arraycopy throws
				// ArrayStoreException if a later element is not X.509.
				X509Certificate[] certs = new X509Certificate[chain.length];
				System.arraycopy(chain, 0, certs, 0, chain.length);
				keys.put(alias, key);
				chains.put(alias, certs);
			}
		}
	}

	// the keys are handed out as the key store gives them, whatever the JCE provider
	X509KeyManagerImpl(KeyStore keyStore, char[] password, String providerName)
	throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		this(keyStore, password);
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return aliases(keyType, issuers);
	}

	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		for (int i = 0; i < keyTypes.length; i++) {
			String[] found = aliases(keyTypes[i], issuers);
			// Key types are tried in the caller's order. For {"EC", "RSA"} with only an RSA key,
			// EC finds nothing and the first RSA alias is returned.
			if (found != null)
				return found[0];
		}
		return null;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return aliases(keyType, issuers);
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		String[] found = aliases(keyType, issuers);
		// Which alias comes first follows Hashtable enumeration, not the key store's order.
		return found == null ? null : found[0];
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return alias == null ? null : (X509Certificate[]) chains.get(alias);
	}

	public PrivateKey getPrivateKey(String alias) {
		return alias == null ? null : (PrivateKey) keys.get(alias);
	}

	// the aliases whose key has the given algorithm and whose chain has one of the issuers
	private String[] aliases(String keyType, Principal[] issuers) {
		Vector v = new Vector();
		Enumeration e = keys.keys();
		while (e.hasMoreElements()) {
			String alias = (String) e.nextElement();
			if (keyType.equals(((PrivateKey) keys.get(alias)).getAlgorithm())
				&& issuedBy((X509Certificate[]) chains.get(alias), issuers))
				v.addElement(alias);
		}
		// Null rather than an empty array means no match; both choose methods test for null.
		if (v.isEmpty())
			return null;
		String[] found = new String[v.size()];
		v.copyInto(found);
		return found;
	}

	private static boolean issuedBy(X509Certificate[] chain, Principal[] issuers) {
		if (issuers == null || issuers.length == 0)
			return true;
		for (int i = 0; i < chain.length; i++) {
			for (int j = 0; j < issuers.length; j++) {
				// Each issuer is turned into an X500Principal from its getName string before the
				// comparison.
				if (chain[i].getIssuerX500Principal().equals(new X500Principal(issuers[j].getName())))
					return true;
			}
		}
		return false;
	}
}
