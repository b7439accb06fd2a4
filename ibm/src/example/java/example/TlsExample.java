/*
 * Runs a one-shot TLS echo on localhost. The server socket comes from the "Jsse" provider's TLS
 * context, and the client comes from the JDK's SunJSSE; both are set up from the same PKCS#12
 * resource. After one line is echoed, main prints the negotiated protocol and cipher suite. It
 * then prints the subject name of the server's certificate three ways: through X500Name, and as
 * RFC 1779 and RFC 2253 strings joined from its AVAs.
 */
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse.JsseProvider;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AVA;
import com.ibm.security.x509.X500Name;

/**
 * Opens a TLS server socket from the provider's "TLS" context, echoes one line
 * to a JDK TLS client, and prints the server's name in three forms.
 */
public class TlsExample {

	public static void main(String[] args) throws Exception {
		// Must be installed before getInstance("TLS", "Jsse") below, or that lookup fails.
		Security.addProvider(new JsseProvider());

		// a self-signed RSA key for CN=localhost, made once with keytool
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = TlsExample.class.getResourceAsStream("/server.p12");
		keyStore.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(keyStore);

		SSLContext server = SSLContext.getInstance("TLS", "Jsse");
		server.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, read back later through getLocalPort; a backlog
		// of 1 is enough for the single client.
		final ServerSocket listener = server.getServerSocketFactory()
			.createServerSocket(0, 1, InetAddress.getByName("localhost"));
		System.out.println("server socket: " + listener.getClass().getName());
		Thread echo = new Thread() {
			public void run() {
				try {
					Socket s = listener.accept();
					String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
					PrintStream out = new PrintStream(s.getOutputStream(), true, "UTF-8");
					out.println(line);
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// Started before the client connects, because the client's handshake needs the server side
		// reading.
		echo.start();

		SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
		client.init(null, tmf.getTrustManagers(), null);
		SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("localhost", listener.getLocalPort());
		PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
		// The stream was made with autoflush, so println sends the line at once and the server's
		// readLine can return.
		out.println("hello over TLS");
		String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
		System.out.println("echoed: " + reply);
		System.out.println("protocol: " + socket.getSession().getProtocol()
			+ ", cipher suite: " + socket.getSession().getCipherSuite());

		// Element 0 of the peer chain is the server's own certificate.
		X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
		byte[] der = cert.getSubjectX500Principal().getEncoded();
		socket.close();
		echo.join();
		listener.close();

		System.out.println("name: " + new X500Name(der));
		Vector avas = avas(der);
		StringBuffer rfc1779 = new StringBuffer();
		StringBuffer rfc2253 = new StringBuffer();
		// The separators differ, so two AVAs A and B give "A, B" for RFC 1779 but "A,B" for RFC
		// 2253.
		for (int i = 0; i < avas.size(); i++) {
			AVA ava = (AVA) avas.elementAt(i);
			if (i > 0) {
				rfc1779.append(", ");
				rfc2253.append(',');
			}
			rfc1779.append(ava.toRFC1779String());
			rfc2253.append(ava.toRFC2253String());
		}
		System.out.println("RFC 1779: " + rfc1779);
		System.out.println("RFC 2253: " + rfc2253);
	}

	// the AVAs of a DER name with one AVA to each RDN, most specific first
	static Vector avas(byte[] der) throws IOException {
		Vector v = new Vector();
		DerInputStream rdns = new DerValue(der).getData();
		while (rdns.available() > 0) {
			// Inserting at index 0 reverses the DER order, so the RDN encoded last comes first.
			v.insertElementAt(new AVA(rdns.getDerValue().getData()), 0);
		}
		return v;
	}
}
