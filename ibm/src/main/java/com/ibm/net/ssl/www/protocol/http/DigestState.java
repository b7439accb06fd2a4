package com.ibm.net.ssl.www.protocol.http;

/**
 * Digest authentication state of one realm: the server's nonce, opaque
 * and qop, the client nonce, the nonce count and the "-sess" hash.
 */

class DigestState {
    private String nonce;

    private String cnonce;

    private String opaque;

    private String qop;

    private String algorithm = "MD5";

    private String sessionHash;

    private int nonceCount;

    synchronized void setNonce(String nonce) {
        if (nonce != null && !nonce.equals(this.nonce)) {
            nonceCount = 0;
            sessionHash = null;
        }
        this.nonce = nonce;
    }

    synchronized String getNonce() {
        return nonce;
    }

    /**
     * A new client nonce starts the next request under the same nonce.
     */

    synchronized void setCnonce(String cnonce) {
        this.cnonce = cnonce;
        nonceCount++;
    }

    synchronized String getCnonce() {
        return cnonce;
    }

    synchronized void setOpaque(String opaque) {
        this.opaque = opaque;
    }

    synchronized String getOpaque() {
        return opaque;
    }

    synchronized void setQop(String qop) {
        this.qop = qop;
    }

    synchronized boolean hasQop() {
        return qop != null;
    }

    synchronized String getAlgorithm() {
        return algorithm;
    }

    synchronized void setSessionHash(String sessionHash) {
        this.sessionHash = sessionHash;
    }

    synchronized String getSessionHash() {
        return sessionHash;
    }

    /**
     * Forgets the "-sess" hash, which depends on the client nonce.
     */

    synchronized void clear() {
        sessionHash = null;
    }

    /**
     * Returns the nonce count, or -1 when the server asked for no qop.
     */

    synchronized int getNonceCount() {
        return qop == null ? -1 : nonceCount;
    }
}
