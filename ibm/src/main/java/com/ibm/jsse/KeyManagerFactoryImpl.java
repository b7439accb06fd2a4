/*
 * Supplies the JSSE key-manager factory service: it builds one X509KeyManagerImpl, either from a
 * caller-supplied KeyStore or from one that loadKeyStore reads using configured settings, and
 * hands it out through engineGetKeyManagers. Both engineInit variants go through initKeyManager.
 * initKeyManager sets the keyStorePassword field before anything else, and loadKeyStore may then
 * overwrite it with a configured password, so the two methods share that field. File checks, path
 * lookups and stream opening each run inside an AccessController.doPrivileged action. A static
 * block runs a SystemPropertyAction once, at class load, to set the debug flag that controls
 * console tracing.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class KeyManagerFactoryImpl extends KeyManagerFactorySpi {
	/**
	 * Assigned only by initKeyManager and returned by engineGetKeyManagers; it stays null until an
	 * engineInit call has succeeded.
	 */
	private X509KeyManager keyManager;
	/**
	 * Password handed to X509KeyManagerImpl; for a configuration-loaded store it stays null unless
	 * loadKeyStore finds a non-empty configured password.
	 */
	private char[] keyStorePassword;
	private static boolean debugEnabled;

	static {

		String s = (String)AccessController.doPrivileged(new SystemPropertyAction());
		if (s != null) {
			// The flag becomes true only on a case-insensitive match; if the action returns null
			// it keeps its default of false.
			debugEnabled = s.equalsIgnoreCase(decryptString(""));
		}
	} 

	protected void engineInit(KeyStore keyStore, char[] password)
	throws KeyStoreException, NoSuchAlgorithmException,
	UnrecoverableKeyException {
		// With no provider name, initKeyManager picks the two-argument X509KeyManagerImpl
		// constructor.
		initKeyManager(keyStore, password, null);
	}

	protected void engineInit(ManagerFactoryParameters managerFactoryParameters)
	throws InvalidAlgorithmParameterException {
		String providerName = null;
		KeyStore keyStore = null;
		char[] password = null;
		if (managerFactoryParameters == null) {
			throw new InvalidAlgorithmParameterException(decryptString(""));
		}
		// Only KeyManagerFactoryParametersSpec is accepted; any other parameter type falls to the
		// message-less exception in the else branch.
		if (managerFactoryParameters instanceof KeyManagerFactoryParametersSpec) {
			providerName = ((KeyManagerFactoryParametersSpec)managerFactoryParameters).getKeyManagerJCEProvider();
			keyStore = ((KeyManagerFactoryParametersSpec)managerFactoryParameters).getKeyManagerKS();
			password = ((KeyManagerFactoryParametersSpec)managerFactoryParameters).getKeyManagerPWD();
			// Any failure, including the RuntimeException raised when loading a configured store,
			// is rethrown with only its message; the original cause is not attached.
			try {
				initKeyManager(keyStore, password, providerName);
			}
			catch (Exception e) {
				throw new InvalidAlgorithmParameterException(e.getMessage());
			}

			if (debugEnabled) {
				System.out.println((new StringBuffer()).append(decryptString("")).append(providerName).toString());
			} 
		} else {
			throw new InvalidAlgorithmParameterException();
		} 
	}

	/**
	 * Always a one-element array, whose element is null if no engineInit has run yet.
	 */
	protected KeyManager[] engineGetKeyManagers() {
		return (new KeyManager[] {
			keyManager
		});
	} 

	private void initKeyManager(KeyStore keyStore, char[] password, String providerName)
	throws KeyStoreException, NoSuchAlgorithmException,
	UnrecoverableKeyException {
		// When no store is given, the password argument is ignored; the field is reset to null so
		// that only loadKeyStore's configured password can set it.
		if (keyStore == null) {
			keyStorePassword = null;
			try {
				keyStore = loadKeyStore();
			}
			catch (Exception e) {
				if (debugEnabled) {
					System.out.println(e.getMessage());
				} 
				// Loading failures become an unchecked exception that carries a prefix plus the
				// original message.
				throw new RuntimeException((new StringBuffer()).append(decryptString("")).append(e.getMessage()).toString());
			} 
		} else {
			keyStorePassword = password;
		} 

		if (providerName == null) {
			keyManager = new X509KeyManagerImpl(keyStore, keyStorePassword);
		} else {
			keyManager = new X509KeyManagerImpl(keyStore, keyStorePassword, providerName);
		} 
	} 

	/**
	 * Running inside doPrivileged means the check uses this class's permissions rather than those
	 * of whoever called the factory.
	 */
	static boolean fileExists(final File file) {
		return ((Boolean)AccessController.doPrivileged(new KeyFileExistsAction(file))).booleanValue();
	} 

	static String getFilePath(final File file)
	throws Exception {
		return (String)AccessController.doPrivileged(new KeyFilePathAction(file));
	} 

	static InputStream openStream(final URL url)
	throws Exception {
		return (InputStream)AccessController.doPrivileged(new KeyUrlStreamAction(url));
	} 

	/**
	 * Expects KeyStoreConfigAction to put a non-null string into the map for every key read here;
	 * a missing entry would make the length checks fail.
	 */
	KeyStore loadKeyStore()
	throws Exception {
		KeyStore keyStore = null;
		String location = null;
		InputStream inputStream = null;
		URL url = null;
		HashMap map = new HashMap();
		String separator = File.separator;
		AccessController.doPrivileged(new KeyStoreConfigAction(map));
		location = (String)map.get(decryptString(""));
		// An empty configured location triggers a search for default files under the Java home
		// entry: the first candidate wins, the second is tried only if the first is absent, and if
		// both are absent the method throws.
		if (location.length() == 0)
		{
			String javaHome = (String)map.get(decryptString(""));
			File file = new File((new StringBuffer()).append(javaHome).append(separator).append(decryptString("")).append(separator).append(decryptString("")).append(separator).append(decryptString("")).toString());
			if (fileExists(file)) {
				location = file.getPath();
			} else {
				file = new File((new StringBuffer()).append(javaHome).append(separator).append(decryptString("")).append(separator).append(decryptString("")).append(separator).append(decryptString("")).toString());
				if (!fileExists(file))
				{
					throw new Exception((new StringBuffer()).append(decryptString("")).append(file).toString());
				} 
				location = file.getPath();
			} 
		}
		// The location may already be a URL; a MalformedURLException means it is treated as a
		// plain file path.
		try {
			url = new URL(location);
		}
		catch (MalformedURLException e) {
			File file = new File(location);
			if (!fileExists(file)) {
				throw new Exception((new StringBuffer()).append(decryptString("")).append(file).toString());
			} 
			// The path from getFilePath is turned into a URL by adding a fixed prefix in front of
			// it.
			url = new URL((new StringBuffer()).append(decryptString("")).append(getFilePath(file)).toString());
		}
		inputStream = openStream(url);
		String type = (String)map.get(decryptString(""));
		if (debugEnabled) {
			System.out.println((new StringBuffer()).append(decryptString("")).append(location).toString());
			System.out.println((new StringBuffer()).append(decryptString("")).append(type).toString());
		} 
		// With an empty type no KeyStore is created, so the method returns null and initKeyManager
		// passes null to X509KeyManagerImpl.
		if (type.length() != 0) {
			if (debugEnabled) {
				System.out.println(decryptString(""));
			} 
			keyStore = KeyStore.getInstance(type);
			String password = (String)map.get(decryptString(""));
			// A configured password replaces keyStorePassword only when non-empty; it then stays
			// in the field for X509KeyManagerImpl to use.
			if (password.length() != 0) {
				keyStorePassword = password.toCharArray();
			} 
			keyStore.load(inputStream, keyStorePassword);
		} 
		if (inputStream != null) {
			inputStream.close();
		}
		return keyStore;
	} 

	// Decodes an obfuscated string constant by XOR with a repeating five-value key.
	private static String decryptString(String str) {
		char ac[] = str.toCharArray();
		int j = 0;
		do {
			int key;
			switch (j % 5) {
			case 0:
				key = 26;
				break;
			case 1:
				key = 71;
				break;
			case 2:
				key = 28;
				break;
			case 3:
				key = 53;
				break;
			default:
				key = 55;
				break;
			}
			ac[j] = (char)(ac[j] ^ key);
			j++;
		} while (j < ac.length);

		return new String(ac);
	} 
}
