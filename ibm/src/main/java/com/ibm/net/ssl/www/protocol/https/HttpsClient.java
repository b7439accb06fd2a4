/*
 * An HTTPS connection built on ResponseCallback. getConnection either reuses a client cached under
 * the URL and socket factory, or builds a new one. createSocket opens the transport, directly or
 * through a proxy, using proxy settings from the caller or from system properties. connect then
 * layers SSL over that socket, applies any protocol and cipher suite overrides, runs the handshake
 * and checks the server's identity. onClose puts the client back in the cache, and
 * handshakeCompleted keeps the session field up to date for the certificate and cipher getters.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpEncoding;
import com.ibm.net.ssl.www.protocol.http.ResponseCallback;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpsClient extends ResponseCallback implements
        HandshakeCompletedListener {
    /**
     * Port used when the URL gives none. setProxy also uses it for a negative proxy port.
     */
    private static final int DEFAULT_PORT = 443;
    private SSLSocketFactory socketFactory;
    /**
     * Set by connect and by every handshakeCompleted callback. The certificate and cipher getters
     * read from it, so they need a completed connect first.
     */
    private SSLSession session;
    /**
     * Asked only when neither the certificate names nor the cipher suite check in
     * verifyServerIdentity accepts the host.
     */
    private HostnameVerifier hostnameVerifier;
    private String proxyHost;
    /**
     * A value of 0 means it has not been set yet, and createSocket then asks readProxyPort for a
     * port.
     */
    private int proxyPort;

    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    /**
     * An empty property counts as unset, so callers only need to test for null.
     */
    private String readProxyHost() {
        String proxyHost = (String) AccessController
                .doPrivileged(new HostPropertyAction(this));
        if (proxyHost != null && proxyHost.length() == 0) {
            proxyHost = null;
        }
        return proxyHost;
    }

    /**
     * The holder starts at 0 and PortPropertyAction writes it only when its property exists, so
     * with no property the result is 0. A negative configured port gives the superclass default
     * instead.
     */
    private int readProxyPort() {
        // A one-element array lets the privileged action hand the int back, since its run result
        // is ignored.
        int[] portHolder = { 0 };
        AccessController.doPrivileged(new PortPropertyAction(this, portHolder));
        return (portHolder[0] >= 0) ? portHolder[0] : super.getDefaultPort();
    }

    /**
     * Splits the cipher suite property into tokens and keeps their order. Null means leave the
     * socket's enabled suites as they are, and connect relies on that.
     */
    private String[] readCipherSuites() {
        String property = (String) AccessController
                .doPrivileged(new CipherSuitesAction(this));
        String[] suites;
        if (property != null && !"".equals(property)) {
            String token;
            Vector tokens = new Vector();
            StringTokenizer tokenizer = new StringTokenizer(property, "");
            while (tokenizer.hasMoreElements()) {
                token = (String) tokenizer.nextElement();
                tokens.addElement(token);
            }

            // The Vector is copied into a String array because setEnabledCipherSuites takes an
            // array.
            suites = new String[tokens.size()];

            for (int i = 0; i < suites.length; i++) {
                suites[i] = ((String) tokens.elementAt(i));
            }

        } else {
            suites = null;
        }

        return suites;
    }

    /**
     * Works like readCipherSuites but for the enabled protocols. A null or empty property gives
     * null, so connect leaves the socket's protocols unchanged.
     */
    private String[] readProtocols() {
        String property = (String) AccessController
                .doPrivileged(new ProtocolsAction(this));
        String[] protocols;
        if (property != null && !"".equals(property)) {
            String token;
            Vector tokens = new Vector();
            StringTokenizer tokenizer = new StringTokenizer(property, "");
            while (tokenizer.hasMoreElements()) {
                token = (String) tokenizer.nextElement();
                tokens.addElement(token);
            }

            protocols = new String[tokens.size()];

            for (int i = 0; i < protocols.length; i++) {
                protocols[i] = ((String) tokens.elementAt(i));
            }

        } else {
            protocols = null;
        }

        return protocols;
    }

    /**
     * Builds a map fresh on every call, keyed by the lowercased tokens of the non-proxy hosts
     * property, each mapped to TRUE. isNonProxyHost looks up the lowercased host name and the
     * resolved address.
     */
    private HostMap readNonProxyHosts() {
        HostMap hostMap = new HostMap();
        String property = (String) AccessController
                .doPrivileged(new NonProxyHostsAction(this));
        // An unset property gives an empty map, so every host then goes through the proxy.
        if (property != null) {
            StringTokenizer tokenizer = new StringTokenizer(
                    property, "", false);
            // Any failure while filling the map is printed, and the entries added before it are
            // kept in the returned map.
            try {
                while (tokenizer.hasMoreTokens())
                    hostMap.put(tokenizer.nextToken()
                            .toLowerCase(), new Boolean(true));

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return hostMap;
    }

    private String readFallbackHost() {
        String property = (String) AccessController.doPrivileged(new FallbackHostAction(
                this));

        // A null or empty property falls back to the built-in default, so this never returns null.
        if ((property == null) || (property.length() == 0))
            property = decode("");
        return property;
    }

    private HttpsClient(SSLSocketFactory factory, URL url)
            throws IOException {
        this(factory, url, null, -1);
    }

    /**
     * The host field holds the resolved IP address text when the name resolves, and the raw URL
     * host when it does not. A port of -1 becomes 443. A null proxy host leaves proxy fields
     * unset, so createSocket reads them from properties later.
     */
    HttpsClient(SSLSocketFactory factory, URL url,
                String proxyHost, int proxyPort) throws IOException {
        setSocketFactory(factory);
        if (proxyHost != null) {
            setProxy(proxyHost, proxyPort);
        }

        this.keepAlive = true;
        try {
            this.host = InetAddress.getByName(url.getHost())
                    .getHostAddress();
        } catch (UnknownHostException unknownHost) {
            this.host = url.getHost();
        }

        this.url = url;
        this.port = url.getPort();

        if (this.port == -1) {
            this.port = getDefaultPort();
        }

        initialize();
    }

    static ResponseCallback getConnection(SSLSocketFactory factory,
                                          URL url, HostnameVerifier verifier)
            throws IOException {
        return getConnection(factory, url,
                verifier, true);
    }

    static ResponseCallback getConnection(SSLSocketFactory factory,
                                          URL url, HostnameVerifier verifier, boolean useCache)
            throws IOException {
        return getConnection(factory, url,
                verifier, null, -1, useCache);
    }

    static ResponseCallback getConnection(SSLSocketFactory factory,
                                          URL url, HostnameVerifier verifier, String proxyHost,
                                          int proxyPort) throws IOException {
        return getConnection(factory, url,
                verifier, proxyHost, proxyPort, true);
    }

    /**
     * All overloads end here. They default to using the cache and to no proxy host with port -1.
     */
    static ResponseCallback getConnection(SSLSocketFactory factory,
                                          URL url, HostnameVerifier verifier, String proxyHost,
                                          int proxyPort, boolean useCache) throws IOException {
        HttpsClient client = null;

        if (useCache) {
            client = (HttpsClient) connectionCache.get(url,
                    factory);

            if (client != null) {
                // Marks a client taken from the cache as reused, so code that handles it knows it
                // was not built for this request.
                client.cached = true;
            }
        }

        if (client == null) {
            client = new HttpsClient(factory, url,
                    proxyHost, proxyPort);
        } else {
            // A reused client skips construction and opens no new socket, so the connect
            // permission for the URL's host and port is checked here.
            SecurityManager securityManager = System.getSecurityManager();
            if (securityManager != null) {
                securityManager.checkConnect(url.getHost(), url
                        .getPort());
            }
            // The cached client is pointed at the current URL, which verifyServerIdentity and
            // onClose then use.
            client.url = url;
        }
        // The verifier is set on new and reused clients alike, so a cached client never keeps the
        // previous caller's verifier.
        client.setHostnameVerifier(verifier);
        return client;
    }

    void setHostnameVerifier(HostnameVerifier verifier) {
        this.hostnameVerifier = verifier;
    }

    void setSocketFactory(SSLSocketFactory factory) {
        this.socketFactory = factory;
    }

    void setProxy(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        // A negative port becomes 443, so setProxy("p", -1) stores port 443.
        this.proxyPort = ((proxyPort >= 0) ? proxyPort : getDefaultPort());
    }

    SSLSocketFactory getSocketFactory() {
        return this.socketFactory;
    }

    /**
     * Matches the lowercased URL host first, then the resolved IP address. A host that cannot be
     * resolved only fails the second lookup.
     */
    private boolean isNonProxyHost() {
        HostMap hostMap = readNonProxyHosts();
        if (hostMap.get(this.url.getHost().toLowerCase()) != null) {
            return true;
        }
        try {
            if (hostMap.get(InetAddress.getByName(this.url.getHost())
                    .getHostAddress()) != null)
                return true;
        } catch (UnknownHostException unknownHost) {
        }
        return false;
    }

    /**
     * False while proxyHost is still unset, which before createSocket is the case whenever the
     * proxy comes only from system properties.
     */
    public boolean usesProxy() {
        return ((this.proxyHost != null) && (!isNonProxyHost()));
    }

    protected Socket createSocket(String targetHost, int targetPort)
            throws IOException, UnknownHostException {
        // Constructor arguments win. System properties are read only for fields that are still
        // unset, and an unset property leaves proxyHost null.
        this.proxyHost = ((this.proxyHost != null) ? this.proxyHost
                : readProxyHost());
        // When readProxyPort returns 0, the field stays 0 and the property is read again on the
        // next call.
        this.proxyPort = ((this.proxyPort != 0) ? this.proxyPort
                : readProxyPort());

        Socket createdSocket = null;
        SSLSocketFactory factory = this.socketFactory;

        if ((this.proxyHost != null) && (!isNonProxyHost()))
            try {
                createdSocket = (Socket) AccessController
                        .doPrivileged(new ProxySocketAction(this));
            } catch (PrivilegedActionException privilegedFailure) {
                // The wrapped exception is rethrown as the IOException it is cast to.
                throw ((IOException) privilegedFailure.getException());
            } catch (IOException proxyFailure) {
                // When the proxy route fails, a direct connection to the target is tried next.
                try {
                    createdSocket = factory.createSocket(
                            targetHost, targetPort);
                } catch (IOException directFailure) {
                    // If the direct attempt also fails, the caller gets the proxy's error, not the
                    // direct one.
                    throw proxyFailure;
                }
            }
        else {
            createdSocket = factory.createSocket(targetHost,
                    targetPort);
        }
        return createdSocket;
    }

    @Override
	public void connect() throws IOException, UnknownHostException {
        // A connected client only refreshes its session from the existing socket, so a second call
        // repeats neither the handshake nor the identity check.
        if (!isConnected()) {
            SSLSocket sslSocket = null;
            SSLSocketFactory factory = this.socketFactory;
            try {
                // The SSL socket is layered over the plain one with autoClose true, so closing it
                // also closes the socket underneath. A socket that is already SSL is used as it
                // is.
                if (!(this.socket instanceof SSLSocket))
                    sslSocket = (SSLSocket) factory.createSocket(
                            this.socket, this.host, this.port, true);
                else {
                    sslSocket = (SSLSocket) this.socket;
                }
            } catch (IOException layerFailure) {
                // If layering fails, a fresh SSL connection to host and port is tried, and the
                // layering error is rethrown if that fails too.
                try {
                    sslSocket = (SSLSocket) factory.createSocket(
                            this.host, this.port);
                } catch (IOException directFailure) {
                    throw layerFailure;
                }
            }
            // Protocols and suites are set before startHandshake so the handshake uses them. Null
            // from either reader leaves the socket defaults in place.
            String[] protocols = readProtocols();
            String[] cipherSuites = readCipherSuites();
            if (protocols != null)
                sslSocket.setEnabledProtocols(protocols);

            if (cipherSuites != null)
                sslSocket.setEnabledCipherSuites(cipherSuites);

            // Registered before the handshake so the session field follows this and any later
            // handshake.
            sslSocket.addHandshakeCompletedListener(this);

            sslSocket.startHandshake();

            this.session = sslSocket.getSession();

            this.socket = sslSocket;
            try {
                // The property comparison decides whether the PrintStream encodes with
                // HttpEncoding.charsetName or with the platform default charset.
                if (System.getProperty(decode(""))
                        .compareTo(decode("")) >= 0) {
                    this.out = new PrintStream(new BufferedOutputStream(this.socket
                            .getOutputStream()), false, HttpEncoding.charsetName);
                } else {
                    this.out = new PrintStream(new BufferedOutputStream(this.socket
                            .getOutputStream()), false);
                }
            } catch (UnsupportedEncodingException unsupportedEncoding) {
                throw new InternalError(
                        HttpEncoding.charsetName + decode(""));
            }
            // Runs after the socket and output stream are set up, so a failed check closes a
            // complete connection.
            verifyServerIdentity(this.hostnameVerifier);
        } else {
            this.session = ((SSLSocket) this.socket).getSession();
        }
    }

    /**
     * Accepts the host when it matches an IP or DNS subject alternative name, or else the subject
     * common name. After that it tries the cipher suite check and then the verifier. If none
     * accepts, it closes the socket, invalidates the session and throws IOException.
     */
    private void verifyServerIdentity(HostnameVerifier verifier)
            throws IOException {
        // set once an IP or DNS subject alternative name was seen
        boolean hasAltName = false;
        String hostName = this.url.getHost();

        // A host that starts and ends with the given markers has its first and last characters
        // removed before it is compared.
        if ((hostName != null) && (hostName.startsWith(""))
                && (hostName.endsWith(""))) {
            hostName = hostName.substring(1, hostName.length() - 1);
        }

        try {
            Certificate[] peerCertificates = this.session
                    .getPeerCertificates();

            // Only the leaf certificate at index 0 is checked, and it must be X.509.
            if (!(peerCertificates[0] instanceof X509Certificate)) {
                throw new SSLPeerUnverifiedException("");
            }
            X509Certificate peerCertificate = (X509Certificate) peerCertificates[0];

            Collection altNames = null;
            // Subject alternative names are read only when this property comparison holds.
            // Otherwise altNames stays null and the common name is used.
            if (System.getProperty(decode(""))
                    .compareTo(decode("")) >= 0) {
                altNames = peerCertificate.getSubjectAlternativeNames();
            }

            if (altNames != null)
                for (Iterator iterator = altNames.iterator(); iterator
                        .hasNext(); ) {
                    List altName = (List) iterator.next();
                    // In the X.509 GeneralName numbering, type 7 is an IP address and is compared
                    // exactly, ignoring case. Type 2, a DNS name, goes through matchHostname.
                    if (((Integer) altName.get(0)).intValue() == 7) {
                        if (hostName.equalsIgnoreCase((String) altName.get(1)))
                            return;
                        // Any IP or DNS entry that fails to match still sets hasAltName, which
                        // turns off the common name fallback below.
                        hasAltName = true;
                    } else if (((Integer) altName.get(0)).intValue() == 2) {
                        if (matchHostname(hostName, ((String) altName.get(1))
                                .toLowerCase())) {
                            return;
                        }
                        hasAltName = true;
                    }
                }
            // The common name is used only when the certificate had no IP or DNS alternative
            // names. A missing common name makes matchHostname return false.
            if (!hasAltName) {
                Principal subjectName = peerCertificate.getSubjectDN();
                X500Name subject = new X500Name(subjectName.getName());

                String commonName = subject.getCommonName();
                if (matchHostname(hostName, commonName))
                    return;
            }
        } catch (SSLPeerUnverifiedException peerUnverified) {
        } catch (CertificateParsingException parsingFailure) {
        }
        // A peer that could not be verified or a parsing error ends up here instead of failing at
        // once. A cipher suite containing the marker text is then accepted without a name match.
        String cipherSuite = this.session.getCipherSuite();
        if ((cipherSuite != null) && (cipherSuite.indexOf(decode("")) != -1)) {
            return;
        }

        // The caller's verifier is the last check, and a null verifier rejects the host.
        if ((verifier != null)
                && (verifier.verify(hostName, this.session))) {
            return;
        }

        // The socket is closed and the session invalidated before the throw, so the session is not
        // used again.
        this.socket.close();

        this.session.invalidate();

        throw new IOException(decode("") + this.url.getHost() +
                "");
    }

    /**
     * Compares lowercased host and pattern token by token, and the token counts must be equal. In
     * each pattern token, the text before each wildcard marker must appear in order in the host
     * token. After the last marker the rest must be a suffix, and a token without a marker must be
     * equal.
     */
    private boolean matchHostname(String hostName, String pattern) {
        try {
            String lowerHost = hostName.toLowerCase();
            String lowerPattern = pattern.toLowerCase();

            StringTokenizer hostTokenizer = new StringTokenizer(lowerHost, "");

            StringTokenizer patternTokenizer = new StringTokenizer(lowerPattern, "");

            if (hostTokenizer.countTokens() != patternTokenizer
                    .countTokens()) {
                return false;
            }

            while (hostTokenizer.hasMoreTokens()) {
                String hostPart = hostTokenizer.nextToken();

                String patternPart = patternTokenizer.nextToken();

                int wildcardIndex = patternPart.indexOf("");
                boolean wildcard = (wildcardIndex != -1);

                // Each pass moves both strings past the matched prefix, so later wildcard pieces
                // only search the text that is left.
                while (wildcardIndex != -1) {
                    String prefix = patternPart.substring(0, wildcardIndex);

                    patternPart = patternPart.substring(wildcardIndex + 1);

                    int matchIndex = hostPart.indexOf(prefix);
                    if (matchIndex == -1) {
                        return false;
                    }
                    hostPart = hostPart.substring(matchIndex + prefix.length());
                    wildcardIndex = patternPart.indexOf("");
                }

                // wildcard records whether the token had any marker, which picks suffix matching
                // over exact equality.
                if (wildcard ? hostPart.endsWith(patternPart) : hostPart.equals(patternPart))
                    continue;
                return false;
            }

            return true;
        } catch (Exception exception) {
        }
        // Any exception, for example from a null common name, means no match.
        return false;
    }

    @Override
	protected void onClose() {
        // Puts the client back in the cache under URL and factory, so a later getConnection with
        // the same pair can reuse it.
        connectionCache.put(this.url, this.socketFactory, this);
    }

    String getCipherSuite() {
        return this.session.getCipherSuite();
    }

    public Certificate[] getLocalCertificates() {
        return this.session.getLocalCertificates();
    }

    Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        return this.session.getPeerCertificates();
    }

    javax.security.cert.X509Certificate[] getPeerCertificateChain()
            throws SSLPeerUnverifiedException {
        return this.session.getPeerCertificateChain();
    }

    @Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
        // Replaces the session after every completed handshake, so the getters see the latest one.
        this.session = event.getSession();
    }

    public String getProxyHost() {
        // Returns null when no proxy is set or the host is on the non-proxy list. getProxyPort has
        // no such check.
        if (!usesProxy()) {
            return null;
        }
        return this.proxyHost;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    /**
     * These static accessors give package helpers the raw proxy fields without the non-proxy check
     * that getProxyHost applies.
     */
    static String proxyHostOf(HttpsClient client) {
        return client.proxyHost;
    }

    static int proxyPortOf(HttpsClient client) {
        return client.proxyPort;
    }

    // XOR-decodes an obfuscated string literal with a five-value key cycle
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            // The key cycles by position modulo five: position 9 gives 9 % 5 = 4, so the default
            // case applies and the key is 110.
            switch (index % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 110;
                    break;
            }
            // The result is written back into the array in place before the next index is handled.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }


}
