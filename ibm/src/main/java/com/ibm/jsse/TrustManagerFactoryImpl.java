/*
 * Supplies the JSSE trust-manager factory: engineInit(KeyStore) wraps a KeyStoreTrustManager
 * around the given store, or around one from loadKeyStore when the argument is null, and
 * engineGetTrustManagers returns it. loadKeyStore is static and reads its settings from a map
 * filled by TrustStoreConfigAction. It resolves the location in the same order as the key-manager
 * factory: configured value, then two default files, then a URL or file path. It zeroes the
 * password characters after loading the store. The parameter-based engineInit always throws, so
 * only the KeyStore form can initialize the factory.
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
import java.util.HashMap;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public final class TrustManagerFactoryImpl extends TrustManagerFactorySpi {
	/**
	 * Null until engineInit(KeyStore) completes.
	 */
	private X509TrustManager trustManager;
	private static boolean debugEnabled;


	public TrustManagerFactoryImpl() {
	}

	static {
		String s = (String)AccessController.doPrivileged(new SystemPropertyAction());
		if (s != null) {
			debugEnabled = s.equalsIgnoreCase(decryptString(""));
		}
	} 

	protected void engineInit(KeyStore keyStore)
	throws KeyStoreException {
		if (keyStore == null) {
			try {
				// Any loading failure is rethrown as a RuntimeException that keeps only the
				// message; the debug output shows a prefix with that message first.
				keyStore = TrustManagerFactoryImpl.loadKeyStore();
			}
			catch (Exception e) {
				if (debugEnabled) {
					System.out.println((new StringBuffer()).append(decryptString("")).append(e.getMessage()).toString());
				} 
				throw new RuntimeException(e.getMessage());
			} 
		} 
		// The store may still be null here if the configured type was empty, and it is passed on
		// as is.
		trustManager = new KeyStoreTrustManager(keyStore);
	} 

	protected void engineInit(ManagerFactoryParameters managerFactoryParameters)
	throws InvalidAlgorithmParameterException {
		// Always thrown, whatever the parameters are, including null.
		throw new InvalidAlgorithmParameterException(decryptString(""));
	} 

	protected TrustManager[] engineGetTrustManagers() {
		// A one-element array whose element is null before initialization.
		return (new TrustManager[] { trustManager });
	} 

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

	static KeyStore loadKeyStore()
	throws Exception {
		KeyStore keyStore = null;
		String location = null;
		InputStream inputStream = null;
		URL url = null;
		HashMap map = new HashMap();
		String separator = File.separator;
		// The password is held in a local array instead of a field, so nothing outlives the call
		// except the loaded store.
		char[] chars = null;
		AccessController.doPrivileged(new TrustStoreConfigAction(map));
		location = (String)map.get(decryptString(""));
		// An empty location checks the first default file under Java home, then the second, and
		// throws naming the second if neither exists.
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
		try {
			// A MalformedURLException means the location is a plain path; it must exist and is
			// then rebuilt as a URL from a prefix plus the resolved path.
			url = new URL(location);
		}
		catch (MalformedURLException e) {
			File file = new File(location);
			if (!fileExists(file)) {
				throw new Exception((new StringBuffer()).append(decryptString("")).append(file).toString());
			} 
			url = new URL((new StringBuffer()).append(decryptString("")).append(getFilePath(file)).toString());
		}
		inputStream = openStream(url);
		String type = (String)map.get(decryptString(""));
		if (debugEnabled) {
			System.out.println((new StringBuffer()).append(decryptString("")).append(location).toString());
			System.out.println((new StringBuffer()).append(decryptString("")).append(type).toString());
		} 
		// An empty configured type skips creating the store, so null is returned after the stream
		// is closed.
		if (type.length() != 0) {
			if (debugEnabled) {
				System.out.println(decryptString(""));
			} 
			keyStore = KeyStore.getInstance(type);
			String password = ((String)map.get(decryptString("")));
			if (password.length() != 0) {
				chars = password.toCharArray();
			} 
			keyStore.load(inputStream, chars);
			// The password characters are overwritten with '\0' once load has used them; chars
			// stays null when no password was configured.
			if (chars != null) {
				for (int i = 0; i < chars.length; i++) {
					chars[i] = '\0';
				} 
			} 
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
				key = 5;
				break;
			case 1:
				key = 70;
				break;
			case 2:
				key = 6;
				break;
			case 3:
				key = 25;
				break;
			default:
				key = 1;
				break;
			}
			ac[j] = (char)(ac[j] ^ key);
			j++;
		} while (j < ac.length);
		return new String(ac);
	} 
}
