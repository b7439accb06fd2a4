package com.ibm.jsse;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * The key store, its password and the JCE provider for a key manager factory.
 */
public class KeyManagerFactoryParametersSpec implements ManagerFactoryParameters {
	private KeyStore keyStore;
	private char[] password;
	private String providerName;

	public KeyManagerFactoryParametersSpec(KeyStore keyStore, char[] password, String providerName) {
		this.keyStore = keyStore;
		this.password = password;
		this.providerName = providerName;
	}

	public KeyStore getKeyManagerKS() {
		return keyStore;
	}

	public char[] getKeyManagerPWD() {
		return password;
	}

	public String getKeyManagerJCEProvider() {
		return providerName;
	}
}
