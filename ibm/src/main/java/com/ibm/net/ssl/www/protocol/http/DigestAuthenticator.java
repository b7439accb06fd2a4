/*
 * Builds and checks HTTP Digest authentication header values for a server or a proxy, keyed
 * through ConnectionKey by type, URL or host and port, and realm. matchesChallenge and authorize
 * store challenge values such as nonce, opaque and qop in the DigestState. buildDigestResponse
 * then reads those values back, gets the response hash from computeDigestHash and assembles the
 * header value. processChallenge recomputes the hash in server form to verify a value sent back
 * and picks up a new nonce. hexDigest does all hashing and lowercase hex encoding.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

class DigestAuthenticator extends ConnectionKey {
    PasswordAuthentication credentials;

    /**
     * Holds nonce, opaque, qop, cnonce, algorithm, nonce count and a cached session hash, which
     * the methods here both write and read.
     */
    DigestState state;

    private String schemeName;

    static final char DIGEST_TYPE = 'D';

    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Prefixes for the hex nonce count, picked by that string's length from 0 to 7; the last one
     * is empty, and lengths of 8 or more get no prefix.
     */
    private static final String ZERO_PADS[] = { decodeString3(""), decodeString3(""), decodeString3(""), decodeString3(""), decodeString3(""), decodeString3(""), decodeString3(""), "" };

    public DigestAuthenticator(boolean isProxy, URL url, String realm, String schemeName, PasswordAuthentication credentials, DigestState state) {
        super(isProxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, DIGEST_TYPE, url, realm);
        this.schemeName = schemeName;
        this.credentials = credentials;
        this.state = state;
    }

    public DigestAuthenticator(boolean isProxy, String host, int port, String realm, String schemeName, PasswordAuthentication credentials, DigestState state) {
        super(isProxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, DIGEST_TYPE, host, port, realm);
        this.schemeName = schemeName;
        this.credentials = credentials;
        this.state = state;
    }

    boolean isAuthKey() {
        return true;
    }

    /**
     * Chooses between two constant header names depending on whether this key is for a server or a
     * proxy.
     */
    String getHeaderName() {
        return type == SERVER_AUTHENTICATION ? decodeString3("") : decodeString3("");
    }

    String getCredentials(URL url, String requestMethod) {
        return buildDigestResponse(stripQuery(url.getFile()), requestMethod);
    }

    /**
     * Accepts a challenge only if its scheme parameter equals a constant value and it carries a
     * non-empty nonce, which is stored in state as a side effect.
     */
    boolean matchesChallenge(String challenge) {
        AuthContext ctx = new AuthContext(challenge);
        String scheme = ctx.getParam(decodeString3(""));
        if (scheme != null && scheme.equals(decodeString3(""))) {
            String nonce = ctx.getParam(decodeString3(""));
            if (nonce == null || "".equals(nonce))
                return false;
            state.setNonce(nonce);
            return true;
        }
        return false;
    }

    /**
     * Drops the fragment first and then everything from the last '?': "/a/b?x=1#f" becomes
     * "/a/b?x=1" and then "/a/b".
     */
    private String stripQuery(String path) {
        int sharpIndex = path.indexOf('#');
        String s = sharpIndex < 0 ? path : path.substring(0, sharpIndex);
        int queryIndex = s.lastIndexOf('?');
        return queryIndex != -1 ? s.substring(0, queryIndex) : s;
    }

    /**
     * Copies nonce, opaque and qop from the challenge into state, builds the header value and sets
     * it on the request. Returns false when a required value is missing or the digest algorithm is
     * unavailable. The request path comes from getPath or from stripQuery(getFile), depending on a
     * lexical comparison of a system property with a constant string.
     */
    boolean authorize(HttpRequest req, AuthContext authToken) {
        String path = null;
        state.setNonce(authToken.getParam(decodeString3("")));
        state.setOpaque(authToken.getParam(decodeString3("")));
        state.setQop(authToken.getParam(decodeString3("")));
        if (System.getProperty(decodeString3("")).compareTo(decodeString3("")) >= 0) {
            path = req.getURL().getPath();
        } else {
            path = stripQuery(req.getURL().getFile());
        }
        if (state.getNonce() == null || schemeName == null || credentials == null || realm == null)
            return false;
        // Normalises case, e.g. "DIGEST" becomes "Digest".
        if (schemeName.length() >= 1)
            schemeName = (new StringBuffer()).append(Character.toUpperCase(schemeName.charAt(0))).append(schemeName.substring(1).toLowerCase()).toString();
        String cnonce = authToken.getParam(decodeString3(""));
        // Falls back to a constant cnonce when the challenge has none.
        if (cnonce == null || "".equals(cnonce))
            cnonce = decodeString3("");
        state.setCnonce(cnonce);
        if (state.hasQop())
            state.clear();
        String response = buildDigestResponse(path, req.getMethod());
        if (response == null)
            return false;
        req.setHeader(getHeaderName(), response);
        return true;
    }

    /**
     * Reads every input from state, so the setters in authorize or matchesChallenge must run
     * first; returns null when computeDigestHash cannot find the algorithm. The header value joins
     * scheme, user name, realm, nonce, uri, response hash and algorithm with constant separators.
     * It adds opaque only when set, cnonce and nonce count only when cnonce is set, and a qop part
     * only when state has qop.
     */
    private String buildDigestResponse(String uri, String method) {
        char password[] = credentials.getPassword();
        boolean qop = state.hasQop();
        String opaque = state.getOpaque();
        String cnonce = state.getCnonce();
        String nonce = state.getNonce();
        String algorithm = state.getAlgorithm();
        int nc = state.getNonceCount();
        String nonceCount = null;
        String response;
        if (nc != -1) {
            // Nonce count as uppercase hex, e.g. 26 gives "1A" of length 2, so ZERO_PADS[2] goes
            // in front; a count of -1 skips this and leaves it null.
            nonceCount = Integer.toHexString(nc).toUpperCase();
            int len = nonceCount.length();
            if (len < 8)
                nonceCount = (new StringBuffer()).append(ZERO_PADS[len]).append(nonceCount).toString();
        }
        try {
            // true selects the client form of the second hash, which includes the request method.
            response = computeDigestHash(true, credentials.getUserName(), password, realm, method, uri, nonce, cnonce, nonceCount);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        String digest = (new StringBuffer()).append(schemeName).append(decodeString3("")).append(credentials.getUserName()).append(decodeString3("")).append(realm).append(decodeString3("")).append(nonce).append(decodeString3("")).append(uri).append(decodeString3("")).append(response).append(decodeString3("")).append(algorithm).toString();
        if (opaque != null)
            digest = (new StringBuffer()).append(digest).append(decodeString3("")).append(opaque).toString();
        if (cnonce != null) {
            digest = (new StringBuffer()).append(digest).append(decodeString3("")).append(cnonce).toString();
            digest = (new StringBuffer()).append(digest).append(decodeString3("")).append(nonceCount).toString();
        }
        if (qop)
            digest = (new StringBuffer()).append(digest).append(decodeString3("")).toString();
        digest = (new StringBuffer()).append(digest).append("").toString();
        return digest;
    }

    /**
     * Checks a hash sent back by the peer against one computed with the server form of the second
     * hash. Throws ProtocolException if the value is null, the algorithm is unavailable, or the
     * hash parameter is missing or differs. On success, a non-empty nonce in the value replaces
     * the stored one.
     */
    public void processChallenge(String digest, String requestMethod, URL url) throws IOException {
        String uri = stripQuery(url.getFile());
        char password[] = credentials.getPassword();
        String username = credentials.getUserName();
        String cnonce = state.getCnonce();
        String nonce = state.getNonce();
        int nc = state.getNonceCount();
        String nonceCount = null;
        if (digest == null)
            throw new ProtocolException(decodeString3(""));
        String response;
        if (nc != -1) {
            nonceCount = Integer.toHexString(nc).toUpperCase();
            int len = nonceCount.length();
            if (len < 8)
                nonceCount = (new StringBuffer()).append(ZERO_PADS[len]).append(nonceCount).toString();
        }
        try {
            response = computeDigestHash(false, username, password, realm, requestMethod, uri, nonce, cnonce, nonceCount);
        } catch (NoSuchAlgorithmException e) {
            throw new ProtocolException(decodeString3(""));
        }
        AuthContext ctx = new AuthContext(digest);
        String check = ctx.getParam(decodeString3(""));
        if (check == null)
            throw new ProtocolException(decodeString3(""));
        if (!check.equals(response))
            throw new ProtocolException(decodeString3(""));
        nonce = ctx.getParam(decodeString3(""));
        if (nonce != null && !"".equals(nonce))
            state.setNonce(nonce);
    }

    /**
     * A case-insensitive match of the state algorithm against a constant name selects the session
     * variant, which hashes with a constant algorithm name and caches its first hash in state.
     * That hash covers user name, realm and password, and its hex is then hashed again with nonce
     * and cnonce. Otherwise the first hash covers user name, realm and password only. Reusing md
     * across calls works because MessageDigest.digest() resets it.
     */
    private String computeDigestHash(boolean isClient, String username, char password[], String realm, String method, String uri, String nonce, String cnonce, String nonceCount) throws NoSuchAlgorithmException {
        String algorithm = state.getAlgorithm();
        boolean sess = algorithm.equalsIgnoreCase(decodeString3(""));
        // An unknown name throws NoSuchAlgorithmException to the caller, which turns it into null
        // or a ProtocolException.
        MessageDigest md = MessageDigest.getInstance(sess ? decodeString3("") : algorithm);
        String ha1;
        if (sess) {
            ha1 = state.getSessionHash();
            if (ha1 == null) {
                ha1 = hexDigest((new StringBuffer()).append(username).append("").append(realm).append("").toString(), password, md);
                ha1 = hexDigest((new StringBuffer()).append(ha1).append("").append(nonce).append("").append(cnonce).toString(), null, md);
                state.setSessionHash(ha1);
            }
        } else {
            ha1 = hexDigest((new StringBuffer()).append(username).append("").append(realm).append("").toString(), password, md);
        }
        String ha2;
        if (isClient)
            ha2 = (new StringBuffer()).append(method).append("").append(uri).toString();
        else
            ha2 = (new StringBuffer()).append("").append(uri).toString();
        ha2 = hexDigest(ha2, null, md);
        String response;
        if (state.hasQop())
            response = (new StringBuffer()).append(ha1).append("").append(nonce).append("").append(nonceCount).append("").append(cnonce).append(decodeString3("")).append(ha2).toString();
        else
            response = (new StringBuffer()).append(ha1).append("").append(nonce).append("").append(ha2).toString();
        return hexDigest(response, null, md);
    }

    /**
     * Encodes input in a named charset, falling back to the platform default on any exception. It
     * then feeds each password char as its low eight bits through a temporary array that is zeroed
     * after use; digest() ends and resets md.
     */
    private String hexDigest(String input, char password[], MessageDigest md) {
        try {
            md.update(input.getBytes(decodeString3("")));
        } catch (Exception e) {
            md.update(input.getBytes());
        }
        if (password != null) {
            byte[] pwbytes = new byte[password.length];
            for (int i = 0; i < password.length; i++)
                pwbytes[i] = (byte)password[i];

            md.update(pwbytes);
            Arrays.fill(pwbytes, (byte)0);
        }
        byte digestBits[] = md.digest();
        StringBuffer digestString = new StringBuffer(digestBits.length * 2);
        for (int i = 0; i < digestBits.length; i++) {
            // The mask undoes sign extension: byte 0xAB is -85, its int form shifted right by 4 is
            // 0x0FFFFFFA, and & 0xf leaves 10, giving 'a'; the low nibble then gives 'b'.
            int high = (digestBits[i] >>> 4) & 0xf;
            digestString.append(HEX_DIGITS[high]);
            int low = digestBits[i] & 0xf;
            digestString.append(HEX_DIGITS[low]);
        }

        return digestString.toString();
    }

    private static String decodeString3(String s) {
        char[] cs = s.toCharArray();
        int length = cs.length;
        int i = 0;
        // XOR each character with a key that repeats every five positions
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 66;
                    break;
            }
            cs[i] = (char)(cs[i] ^ key);
            i++;
        } while (i < length);
        return new String(cs);
    }
}
