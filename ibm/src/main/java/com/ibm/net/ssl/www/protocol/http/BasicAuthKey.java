/*
 * Holds a basic-scheme cache key whose header value is built once, in the constructor, from either
 * a user name and password or an already encoded string. The host, port, realm and, for URL forms,
 * path come from the ConnectionKey constructors. authorize then copies that fixed value into the
 * request under a header name chosen by server or proxy type. Challenges are never matched or
 * processed, so the stored value never changes.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;

/**
 * Connection key for basic authentication.
 */

class BasicAuthKey extends ConnectionKey {

	/**
	 * Authentication scheme identifier.
	 */

	static final char AUTH_BASIC = 'B';

	/**
	 * Authorization header value built from the credentials.
	 */

	String credentials;

	public BasicAuthKey(boolean isProxy, String host, int port, String realm, PasswordAuthentication auth) {
		super(isProxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, AUTH_BASIC, host, port, realm);
		// The user name is joined with a literal suffix before being turned into bytes.
		String user = new StringBuffer().append(auth.getUserName()).append("").toString();
		byte userBytes[];
		try {
			// Encodes with the charset named by the decoded constant; on any exception the
			// platform default charset is used instead.
			userBytes = user.getBytes(decodeString2(""));
		} catch (Exception e) {
			userBytes = user.getBytes();
		}
		char pwd[] = auth.getPassword();
		byte bytePwd[] = new byte[pwd.length];
		for (int i = 0; i < pwd.length; i++) {
			// The cast keeps only the low 8 bits of each char, so U+00E9 becomes 0xE9 while U+0141
			// becomes 0x41.
			bytePwd[i] = (byte) pwd[i];
		}
		// The user bytes come first and the password bytes follow; for example, 5 user bytes and 3
		// password bytes give an 8-byte array with the password at offset 5.
		byte cred[] = new byte[userBytes.length + bytePwd.length];
		System.arraycopy(userBytes, 0, cred, 0, userBytes.length);
		System.arraycopy(bytePwd, 0, cred, userBytes.length, bytePwd.length);
		// The stored value is a decoded prefix followed by the Base64 form of cred.
		credentials = new StringBuffer().append(decodeString2("")).append((new Base64Encoder()).encodeToString(cred)).toString();
		// Overwrites the password chars and both byte copies once the header value no longer needs
		// them.
		Arrays.fill(pwd, ' ');
		Arrays.fill(bytePwd, (byte) 0);
		Arrays.fill(cred, (byte) 0);
	}

	/**
	 * The caller's encoded text is appended as is, without being Base64 encoded again.
	 */
	public BasicAuthKey(boolean isProxy, String host, int port, String realm, String encoded) {
		super(isProxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, AUTH_BASIC, host, port, realm);
		credentials = new StringBuffer().append(decodeString2("")).append(encoded).toString();
	}

	/**
	 * Builds the same value as the host-and-port form, but the key fields come from the URL.
	 */
	public BasicAuthKey(boolean isProxy, URL url, String realm, PasswordAuthentication auth) {
		super(isProxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, AUTH_BASIC, url, realm);
		String user = new StringBuffer().append(auth.getUserName()).append("").toString();
		byte userBytes[];
		try {
			userBytes = user.getBytes(decodeString2(""));
		} catch (Exception e) {
			userBytes = user.getBytes();
		}
		char pwd[] = auth.getPassword();
		byte bytePwd[] = new byte[pwd.length];
		for (int i = 0; i < pwd.length; i++) {
			bytePwd[i] = (byte) pwd[i];
		}
		byte cred[] = new byte[userBytes.length + bytePwd.length];
		System.arraycopy(userBytes, 0, cred, 0, userBytes.length);
		System.arraycopy(bytePwd, 0, cred, userBytes.length, bytePwd.length);
		credentials = new StringBuffer().append(decodeString2("")).append((new Base64Encoder()).encodeToString(cred)).toString();
		Arrays.fill(pwd, ' ');
		Arrays.fill(bytePwd, (byte) 0);
		Arrays.fill(cred, (byte) 0);
	}

	public BasicAuthKey(boolean isProxy, URL url, String realm, String encoded) {
		super(isProxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, AUTH_BASIC, url, realm);
		credentials = new StringBuffer().append(decodeString2("")).append(encoded).toString();
	}

	boolean isAuthKey() {
		return true;
	}

	String getHeaderName() {
		// Server keys and proxy keys take their header name from separate branches.
		if (type == SERVER_AUTHENTICATION) {
			return decodeString2("");
		} else {
			return decodeString2("");
		}
	}

	boolean authorize(HttpRequest req, AuthContext ctx) {
		req.setHeader(
				getHeaderName(),
				getCredentials(null, null)
		);
		return true;
	}


    /**
     * Ignores both arguments and returns the value fixed at construction.
     */
    String getCredentials(URL url, String method)
    {
        return credentials;
    }

    boolean matchesChallenge(String header)
    {
        return false;
    }

    void processChallenge(String param, String param1, URL url)
    {
    }

    /**
     * Reverses the XOR masking of an encoded string constant.
     */

    private static String decodeString2(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int chars_len = chars.length;
        int index = 0;
        // With more than one char, the first pass only clears checkEnd. Every later pass returns
        // once index reaches the length.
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
                // Masks cycle every five chars by index, so index 7 uses the case-2 mask.
                switch(index % 5)
                {
                case 0: // '\0'
                    mask = 'V';
                    break;

                case 1: // '\001'
                    mask = 'W';
                    break;

                case 2: // '\002'
                    mask = 'g';
                    break;

                case 3: // '\003'
                    mask = '\025';
                    break;

                default:
                    mask = '\030';
                    break;
                }
                charz2[pos] = (char)(c ^ mask);
                index++;
                // Each pass masks exactly one char and then goes back to the end check.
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
