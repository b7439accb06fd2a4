package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * One certificate of a chain, with an optional private key, linked to its issuer.
 */
public class CryptoEngine {
	static int DIGEST_SHA1 = 1;
	static int DIGEST_MD5 = 2;
	static int DIGEST_MD5_SHA1 = CryptoUtils.DEFAULT_MODE;
	static int FLAG_D = 4;

	int state;
	int kind;
	String alias;
	String keyLabel;
	CryptoContext context;

	X509Certificate certificate;
	byte[] key;
	CryptoEngine issuer;

	public CryptoEngine(byte[] certDer, String alias) {
		this(certDer, null, alias);
	}

	public CryptoEngine(byte[] certDer, byte[] keyDer, String label) {
		if (certDer != null) {
			try {
				certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certDer));
			} catch (CertificateException e) {
				throw new CryptoException(2);
			}
			kind = "RSA".equals(certificate.getPublicKey().getAlgorithm()) ? 1 : 0;
		}
		key = keyDer;
		alias = label;
	}

	// a key held by a device: no certificate here
	CryptoEngine(CryptoUtils utils, byte[] keyDer, String alias) {
		this((byte[]) null, keyDer, alias);
	}

	public CryptoEngine getIssuer() {
		return issuer;
	}

	public byte[] getEncoded() throws CertificateException {
		return certificate.getEncoded();
	}

	/**
	 * Links this certificate as the issuer of the last one of the subject's
	 * chain when the names match; with verify, also checks its signature and
	 * throws a CryptoException where the link fails.
	 */
	public boolean addToChain(CryptoEngine subject, boolean verify) throws CertificateException {
		CryptoEngine last = subject;
		while (last.issuer != null && last.issuer != last)
			last = last.issuer;
		if (!last.certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
			if (verify)
				throw new CryptoException(14);
			return false;
		}
		if (verify) {
			try {
				last.certificate.verify(certificate.getPublicKey());
			} catch (GeneralSecurityException e) {
				throw new CryptoException(10);
			}
		}
		last.issuer = this;
		return true;
	}

	int checkAccess(AccessMode mode, boolean b1, boolean b2) {
		return 0;
	}
}
