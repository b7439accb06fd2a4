package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;

/**
 * Base class for keys stored in the connection key cache.
 */

abstract class ConnectionKey implements Cloneable {

	/**
	 * Authentication asked for by the server.
	 */

	static final char SERVER_AUTHENTICATION = 's';

	/**
	 * Authentication asked for by the proxy.
	 */

	static final char PROXY_AUTHENTICATION = 'p';

	/**
	 * Value of a system property that selects between URL accessors.
	 */

	static String runtimeProperty = System.getProperty(decodeString(""));

	/**
	 * Cache of connection keys.
	 */

	private static KeyCache cache = new KeyCache();

	/**
	 * Who asks for authentication (server or proxy).
	 */

	char type;

	/**
	 * Authorization scheme ('B' for basic).
	 */

	char authScheme;

	/**
	 * Message protocol (always lowercase).
	 */

	String protocol;

	/**
	 * Host name for the connected server (always lowercase).
	 */

	String host;

	/**
	 * Port number for the connected server.
	 */

	int port;

	/**
	 * The name of the authorization realm, if any.
	 */

	String realm;

	/**
	 * Parent path of the URL this key was created for.
	 */

	String path;

	/**
	 * Creates a connection key.
	 */

	ConnectionKey(char type, char authScheme, String host, int port, String realm) {
		this.type = type;
		this.authScheme = authScheme;
		protocol = "";
		this.host = host.toLowerCase();
		this.port = port;
		this.realm = realm;
		path = null;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Creates a connection key from a URL and realm name.
	 */

	ConnectionKey(char type, char authScheme, URL url, String realm) {
		String file;
		this.type = type;
		this.authScheme = authScheme;
		protocol = url.getProtocol().toLowerCase();
		host = url.getHost().toLowerCase();
		port = url.getPort();
		if (port == -1 && runtimeProperty.compareTo(decodeString("")) >= 0) {
			port = url.getDefaultPort();
		}
		this.realm = realm;

		if (runtimeProperty.compareTo(decodeString("")) >= 0) {
			file = url.getPath();
		} else {
			file = stripQuery(url.getFile());
		}
		if (file.length() == 0) {
			path = file;
		} else {
			path = parentPath(file);
		}
	}

	/**
	 * Returns the parent path for a file path. The parent path
	 * is substring beginning at the start of the file path and
	 * ending at the last slash character in the path. If there
	 * is no slash in the path, or if the last slash comes before
	 * the last dot, the entire path string is returned.
	 */

	static String parentPath(String p) {
		int slash = p.lastIndexOf('/');
		int dot = p.lastIndexOf('.');
		if (slash != -1) {
			if (slash < dot) {
				return p.substring(0, slash + 1);
			} else {
				return p;
			}
		} else {
			return p;
		}
	}

	/**
	 * Looks up the cached key for a given URL.
	 *
	 * @param url a <code>URL</code> value
	 *
	 * @return a <code>ConnectionKey</code> value
	 */

	static ConnectionKey forUrl(URL url) {
		int port = url.getPort();
		if (port == -1 && runtimeProperty.compareTo(decodeString("")) >= 0) {
			port = url.getDefaultPort();
		}
		String key = new StringBuffer().append(decodeString("")).append(url.getProtocol().toLowerCase()).append("").append(url.getHost().toLowerCase()).append("").append(port).toString();
		return getFromCache(key, url);
	}

	/**
	 * Looks up the cached key for a URL-auth scheme pair.
	 *
	 * @param url a <code>URL</code> value
	 * @param realm a <code>String</code> realm name
	 * @param ascm a <code>char</code> authorization scheme
	 *
	 * @return a <code>ConnectionKey</code> value
	 */

	static ConnectionKey forUrlWithAuth(URL url, String realm, char ascm) {
		int port = url.getPort();
		if (port == -1 && runtimeProperty.compareTo(decodeString("")) >= 0) {
			port = url.getDefaultPort();
		}
		String key = new StringBuffer().append(decodeString("")).append(ascm).append("").append(url.getProtocol().toLowerCase()).append("").append(url.getHost().toLowerCase()).append("").append(port).append("").append(realm).toString();
		return getFromCache(key, null);
	}

	/**
	 * Looks up the key in the cache. If the URL is not
	 * null, its path is passed along with the lookup.
	 *
	 * @param key a <code>String</code> value
	 * @param url an <code>URL</code> value
	 *
	 * @return a <code>ConnectionKey</code> value
	 */


    static ConnectionKey getFromCache(String key, URL url)
    {
        String file;
        if(url == null)
            file = null;
        else
        if(runtimeProperty.compareTo(decodeString("")) >= 0)
            file = url.getPath();
        else
            file = stripQuery(url.getFile());
        return cache.get(key, file);
    }

	/**
	 * Strips the fragment from a string, then returns the
	 * portion before the last remaining '?' character.
	 *
	 * @param s a <code>String</code> value
	 * @return a <code>String</code> value
	 */

	private static String stripQuery(String s) {
		int hash = s.indexOf('#');
		if (hash < 0) {
			hash = s.length();
		}
		int lastQuery = s.lastIndexOf('?', hash);
		if (lastQuery != -1) {
			return s.substring(0, lastQuery);
		} else {
			return s.substring(0, hash);
		}
	}

	/**
	 * Looks up the cached key for the given
	 * host and port number.
	 *
	 * @param h host name
	 * @param p port number
	 * @return a key object
	 */

	static ConnectionKey lookupByHostPort(String h, int p) {
		String key = new StringBuffer().append(decodeString("")).append(h.toLowerCase()).append("").append(p).toString();
		return cache.get(key, null);
	}

	/**
	 * Looks up the cached key for the given host, port,
	 * realm and auth scheme.
	 *
	 * @param h host name
	 * @param p port number
	 * @param r realm name
	 * @param ascm auth scheme char
	 * @return a connection key
	 */

	static ConnectionKey lookupWithAuth(String h, int p, String r, char ascm) {
		String key = new StringBuffer().append(decodeString("")).append(ascm).append(decodeString("")).append(h.toLowerCase()).append("").append(p).append("").append(r).toString();
		return cache.get(key, null);
	}

	/**
	 * Writes a connection key into the cache. If this is an
	 * authorization key, also writes the base version of the
	 * key.
	 */

	void addToCache() {
		cache.put(buildKey(true), this);
		if (isAuthKey()) {
			cache.put(buildKey(false), this);
		}
	}

	/**
	 * Removes the key from the cache. If this is an authorization
	 * key, also removes the base version.
	 */

	void removeFromCache() {
		cache.remove(buildKey(true), this);
		if (isAuthKey()) {
			cache.remove(buildKey(false), this);
		}
	}

	abstract boolean isAuthKey();

	abstract String getHeaderName();

	abstract String getCredentials(URL url, String method);

	abstract boolean authorize(HttpRequest req, AuthContext ctx);

	abstract boolean matchesChallenge(String challenge);

	abstract void processChallenge(String digest, String method, URL url) throws IOException;

	String buildKey(boolean base) {
		if (base) {
			return new StringBuffer().append(type).append("").append(authScheme).append("").append(protocol).append("").append(host).append("").append(port).append("").append(realm).toString();
		} else {
			return new StringBuffer().append(type).append("").append(protocol).append("").append(host).append("").append(port).toString();
		}
	}

    /**
     * Reverses the XOR masking of an encoded string constant.
     */

    private static String decodeString(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int chars_len = chars.length;
        int index = 0;
        boolean checkEnd = chars_len > 1;
        while(true)
        {
            if(checkEnd)
            {
                if(index >= chars_len)
                    return new String(chars);
                checkEnd = false;
                continue;
            }
            char[] charz2 = chars;
            int pos = index;
            while(true)
            {
                char c = charz2[pos];
                char mask;
                switch(index % 5)
                {
                case 0: // '\0'
                    mask = 'O';
                    break;

                case 1: // '\001'
                    mask = 's';
                    break;

                case 2: // '\002'
                    mask = '\b';
                    break;

                case 3: // '\003'
                    mask = '\r';
                    break;

                default:
                    mask = 'K';
                    break;
                }
                charz2[pos] = (char)(c ^ mask);
                index++;
                if(chars_len != 0)
                {
                    checkEnd = true;
                    break;
                }
                charz2 = chars;
                pos = chars_len;
            }
        }
    }


}
