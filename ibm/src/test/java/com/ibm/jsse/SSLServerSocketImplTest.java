/*
 * Tests the "Jsse" server sockets against clients of the JDK's SunJSSE provider. setUp loads a
 * PKCS12 store from the class path and builds key and trust managers, then two JDK client
 * contexts, one of them with a client key. Each test opens localhost server sockets, starts an
 * Echo thread that records the last accepted socket and echoes one line, then connects through
 * talk or refused. The Echo thread sets accepted before it reads, and the server's handshake runs
 * inside that read, so the field is set once the client's handshake has ended, however it ended.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SSLServerSocketImplTest {
	static KeyManager[] keys;
	static TrustManager[] trust;
	static SSLContext jdkClient;
	static SSLContext jdkClientWithKey;

	@BeforeAll
	static void setUp() throws Exception {
		// Registering the provider lets SSLContext.getInstance find the contexts that the tests
		// ask for by name.
		Security.addProvider(new JsseProvider());
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// One store backs both sides: its key serves the server and jdkClientWithKey, and its
		// certificates build the trust of every context.
		store.load(SSLServerSocketImplTest.class.getResourceAsStream("/server.p12"), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, password);
		keys = kmf.getKeyManagers();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(store);
		trust = tmf.getTrustManagers();
		// With no key managers, jdkClient has no certificate to offer when the server demands one.
		jdkClient = SSLContext.getInstance("TLS", "SunJSSE");
		jdkClient.init(null, trust, null);
		jdkClientWithKey = SSLContext.getInstance("TLS", "SunJSSE");
		jdkClientWithKey.init(keys, trust, null);
	}

	// accepts connections until closed, echoing one line on each
	static class Echo extends Thread {
		SSLServerSocket server;
		volatile SSLSocket accepted;

		Echo(SSLServerSocket server) {
			this.server = server;
			// As a daemon, a thread blocked in accept cannot keep the JVM alive; closing the
			// server socket makes accept throw, which ends the loop.
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				while (true) {
					Socket s = server.accept();
					accepted = (SSLSocket) s;
					try {
						// The timeout bounds readLine, so a client that never sends cannot hang
						// the thread.
						s.setSoTimeout(10000);
						String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						s.getOutputStream().write((line + "\n").getBytes());
					} catch (IOException e) {
						// a refused handshake
					} finally {
						s.close();
					}
				}
			} catch (IOException closed) {
			}
		}
	}

	static SSLServerSocket serverSocket(SSLContext context) throws IOException {
		// Port 0 takes any free port, with a backlog of 5, bound to localhost only.
		return (SSLServerSocket) context.getServerSocketFactory()
			.createServerSocket(0, 5, InetAddress.getByName("localhost"));
	}

	// one line there and back; null when the server closed the connection
	static String talk(SSLSocketFactory factory, SSLServerSocket server) throws IOException {
		SSLSocket s = (SSLSocket) factory.createSocket("localhost", server.getLocalPort());
		try {
			s.setSoTimeout(10000);
			// The explicit handshake makes handshake failures show up here as an IOException.
			s.startHandshake();
			OutputStream out = s.getOutputStream();
			out.write("ping\n".getBytes());
			out.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		} finally {
			s.close();
		}
	}

	static boolean refused(SSLSocketFactory factory, SSLServerSocket server) {
		try {
			// A failed handshake (IOException) and a connection closed before any line comes back
			// (null) both count as refused.
			return talk(factory, server) == null;
		} catch (IOException e) {
			return true;
		}
	}

	@Test
	void eachContextNameGivesServerSocketsOfItsProtocols() throws Exception {
		String[][] expected = {
			{ "SSL", "SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" },
			{ "TLS", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" },
			{ "SSLv2", "SSLv2Hello" },
			{ "SSLv3", "SSLv3" },
			{ "TLSv1", "TLSv1" } };
		// A row is usable when any of its protocols is among the JDK client's defaults; otherwise
		// the connection must be refused.
		List allowed = Arrays.asList(jdkClient.getDefaultSSLParameters().getProtocols());
		for (int i = 0; i < expected.length; i++) {
			SSLContext context = SSLContext.getInstance(expected[i][0], "Jsse");
			context.init(keys, trust, null);
			SSLServerSocket server = serverSocket(context);
			assertTrue(server instanceof SSLServerSocketImpl);
			// In each row the first entry is the context name and the rest are its protocols.
			List protocols = Arrays.asList(expected[i]).subList(1, expected[i].length);
			assertEquals(new HashSet(protocols), new HashSet(Arrays.asList(server.getEnabledProtocols())), expected[i][0]);
			assertEquals(new HashSet(protocols), new HashSet(Arrays.asList(server.getSupportedProtocols())));
			assertTrue(Arrays.asList(server.getSupportedCipherSuites()).containsAll(Arrays.asList(server.getEnabledCipherSuites())));
			new Echo(server);
			boolean usable = false;
			for (int j = 0; j < protocols.size(); j++)
				usable |= allowed.contains(protocols.get(j));
			if (usable) {
				assertEquals("ping", talk(jdkClient.getSocketFactory(), server), expected[i][0]);
				// the context's own client sockets, the JDK's TLS layered in client mode
				Socket socket = context.getSocketFactory().createSocket("localhost", server.getLocalPort());
				assertTrue(socket instanceof SSLSocketWrapper);
				socket.close();
				assertEquals("ping", talk(context.getSocketFactory(), server));
			} else {
				assertTrue(refused(jdkClient.getSocketFactory(), server), expected[i][0]);
			}
			server.close();
		}
	}

	@Test
	void serverSocketSettingsReachItsAcceptedSocketsOnly() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS", "Jsse");
		context.init(keys, trust, null);
		SSLServerSocket server = serverSocket(context);
		SSLServerSocket other = serverSocket(context);
		String suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
		server.setEnabledCipherSuites(new String[] { suite });
		// With one suite and TLSv1.2 only, the session has to use exactly these, which the client
		// checks below.
		server.setEnabledProtocols(new String[] { "TLSv1.2" });
		server.setWantClientAuth(true);
		Echo echo = new Echo(server);
		SSLSocket client = (SSLSocket) jdkClient.getSocketFactory().createSocket("localhost", server.getLocalPort());
		client.startHandshake();
		assertEquals("TLSv1.2", client.getSession().getProtocol());
		assertEquals(suite, client.getSession().getCipherSuite());
		client.close();
		// These show that the server socket's settings were copied onto the socket it accepted.
		assertArrayEquals(new String[] { suite }, echo.accepted.getEnabledCipherSuites());
		assertArrayEquals(new String[] { "TLSv1.2" }, echo.accepted.getEnabledProtocols());
		assertTrue(echo.accepted.getWantClientAuth());
		assertFalse(echo.accepted.getUseClientMode());
		assertTrue(echo.accepted.getEnableSessionCreation());
		// the other server socket keeps its own settings
		assertEquals(4, other.getEnabledProtocols().length);
		assertFalse(other.getWantClientAuth());
		assertTrue(other.getEnabledCipherSuites().length > 1);
		server.close();
		other.close();
	}

	@Test
	void clientAuthClientModeAndSessionCreationReachAcceptedSockets() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS", "Jsse");
		context.init(keys, trust, null);

		SSLServerSocket server = serverSocket(context);
		server.setNeedClientAuth(true);
		Echo echo = new Echo(server);
		// The server demands a certificate and jdkClient has none, so the handshake fails.
		assertTrue(refused(jdkClient.getSocketFactory(), server));
		assertTrue(echo.accepted.getNeedClientAuth());
		assertEquals("ping", talk(jdkClientWithKey.getSocketFactory(), server));
		server.close();

		server = serverSocket(context);
		server.setUseClientMode(true);
		echo = new Echo(server);
		// The accepted socket also acts as a client, so the two ends cannot complete a handshake.
		assertTrue(refused(jdkClient.getSocketFactory(), server));
		assertTrue(echo.accepted.getUseClientMode());
		server.close();

		server = serverSocket(context);
		server.setEnableSessionCreation(false);
		echo = new Echo(server);
		// The accepted socket may not create a session, so a first handshake cannot succeed.
		assertTrue(refused(jdkClient.getSocketFactory(), server));
		assertFalse(echo.accepted.getEnableSessionCreation());
		server.close();
	}
}
