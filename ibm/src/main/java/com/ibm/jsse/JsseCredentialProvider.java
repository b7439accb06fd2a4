/*
 * Bridges the JSSE key and trust managers to the sslite CryptoContext used by the handshake code.
 * For local credentials, selectIdentity or parseTrustedIssuers asks the key manager for an alias,
 * and loadCertChainForAlias turns that alias's chain and private key into CryptoEngine nodes
 * headed by the leaf. For a peer, verifyPeer turns the peer's CryptoEngine chain back into
 * X509Certificate objects through buildChain and passes them to the trust manager.
 * encodeTrustedIssuers feeds the trust manager's accepted issuers into a fresh CryptoContext for
 * encoding. The three fields are set only in the constructor, and a null manager makes the methods
 * that need it return null or false.
 */
package com.ibm.jsse;

import com.ibm.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

final class JsseCredentialProvider extends com.ibm.sslite.CryptoContext
{
    /**
     * May be null, in which case parseTrustedIssuers and selectIdentity return null.
     */
    private X509KeyManager keyManager;
    /**
     * May be null, in which case verifyPeer returns false and encodeTrustedIssuers returns null.
     */
    private X509TrustManager trustManager;
    /**
     * When null, generateRandomBytes returns null instead of bytes.
     */
    private SecureRandom secureRandom;
    
    JsseCredentialProvider(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom secureRandom)
    {
        this.keyManager = keyManager;
        this.trustManager = trustManager;
        this.secureRandom = secureRandom;
    }
    
    /**
     * Converts the chain starting at the given certificate into X.509 certificates.
     */
    X509Certificate [] buildChain(com.ibm.sslite.CryptoEngine serverCert)
    {
        X509Certificate [] certChain = null;
        ByteArrayInputStream bis;
        
        // A missing certificate gives a null chain; verifyPeer still passes that null on to the
        // trust manager.
        if (serverCert == null)
            return null;
            
        com.ibm.sslite.CryptoEngine sCert = serverCert;
        com.ibm.sslite.CryptoEngine parent;
        
        int numChain = 1;
        
        // The first pass only counts nodes by following getIssuer until it returns null or a node
        // that is its own issuer. For example, leaf to intermediate to a self-issued root gives
        // numChain 3.
        while ((parent = sCert.getIssuer()) != null && sCert != parent) {
            sCert = parent;
            numChain++;                                    	
        }
        
        certChain = new X509Certificate[numChain];
        
        // Restart at the leaf so the second pass visits the same nodes in the same order as the
        // count.
        sCert = serverCert;
        
        try {
            // The factory type is a decoded constant and is fetched once for the whole chain.
            CertificateFactory cf = CertificateFactory.getInstance(decode(""));
            
            // Index 0 is the leaf and each later index is the issuer of the one before it. This is
            // the peer-first order that X509TrustManager checks expect.
            for (int i = 0; i < numChain; i++, sCert = sCert.getIssuer()) {
                bis = new ByteArrayInputStream(sCert.getEncoded());
                certChain[i] = (X509Certificate)cf.generateCertificate(bis);
            }
        } catch (Exception e) {
            // Any parse or cast failure discards the whole array rather than returning a partly
            // filled chain.
            return null;
        }
        
        return certChain;
    }
    
    /**
     * Converts the chain starting at the given certificate into certificates.
     */
    Certificate [] buildCertificates(com.ibm.sslite.CryptoEngine serverCert)
    {
        Certificate certs[] = null;
        Certificate c;
        ByteArrayInputStream bis;
        
        if (serverCert == null)
            return null;
        
        com.ibm.sslite.CryptoEngine sCert = serverCert;
        com.ibm.sslite.CryptoEngine parent;
        
        int numChain = 1;
        
        // Counts the chain the same way as buildChain, stopping at a null or self-issued issuer.
        while ((parent = sCert.getIssuer()) != null && sCert != parent) {
            sCert = parent;
            numChain++;                                    	
        }
        
        certs = new Certificate[numChain];
        
        sCert = serverCert;
        
        try {
            // Unlike buildChain, this fetches the factory on every iteration and catches only
            // CertificateException. Other runtime exceptions reach the caller.
            for (int i = 0; i < numChain; i++, sCert = sCert.getIssuer()) {
                bis = new ByteArrayInputStream(sCert.getEncoded());            
                c = (X509Certificate)CertificateFactory.getInstance(decode("")).generateCertificate(bis);
                certs[i] = c;
            }
        } catch (CertificateException e) {
            return null;
        }
        
        return certs;
    }
    
    /**
     * Loads the certificate chain and private key stored under the given alias.
     */
    com.ibm.sslite.CryptoEngine loadCertChainForAlias(String alias)
    {
        com.ibm.sslite.CryptoEngine prevNode = null;
        // Both signature algorithm names are handed to PrivateKeyEngine when the key has to be
        // used as an object.
        String sigAlgo[] = new String[2];
        sigAlgo[0] = decode("");
        sigAlgo[1] = decode("");
        
        X509Certificate[] chain = keyManager.getCertificateChain(alias);
        PrivateKey key = keyManager.getPrivateKey(alias);
        
        try {
            // A missing chain or key gives null. An empty chain also gives null, because neither
            // loop below assigns prevNode.
            if (chain == null || key == null)
                return null;
            
            try {
                // If the key reports one of two decoded format names, its raw encoded bytes go to
                // the leaf engine. A null format throws here, and the catch below sends the key to
                // the object-based path.
                if (key.getFormat().equals(decode(""))
                    || key.getFormat().equals(decode("")))
                    {
                        
                        for (int i = 0; i < chain.length; i++) {
                            if (i == 0) {
                                // Only the leaf node carries the key. prevNode is never reassigned
                                // afterwards, so every later certificate is passed to addToChain
                                // together with the leaf node, and the leaf node is returned.
                                prevNode = new com.ibm.sslite.CryptoEngine(chain[0].getEncoded(),
                                    key.getEncoded(), null);
                            } else {
                                com.ibm.sslite.CryptoEngine node = new com.ibm.sslite.CryptoEngine(chain[i].getEncoded(), null);
                                // A certificate that cannot be linked makes the whole load fail
                                // with null, not a shortened chain.
                                if (!node.addToChain(prevNode, false)) {
                                    return null;
                                }
                            }
                        }
                        
                        return prevNode;
                        
                    }
            } catch (Exception e) {
                // fall back to signing through the PrivateKey object
            }
            
            // The fallback rebuilds the chain from index 0, so nodes built before an exception in
            // the first path are dropped.
            for (int i = 0; i < chain.length; i++) {
                if (i == 0) {
                    // PrivateKeyEngine keeps the PrivateKey object itself instead of its encoding,
                    // for keys whose bytes the first path could not use.
                    prevNode = new com.ibm.sslite.PrivateKeyEngine(chain[0].getEncoded(), null, key, sigAlgo);
                } else {
                    com.ibm.sslite.CryptoEngine node = new com.ibm.sslite.CryptoEngine(chain[i].getEncoded(), null);
                    if (!node.addToChain(prevNode, false)) {
                        return null;
                    }
                }
            }
        } catch (Exception e) {                                 
            // Any other failure while building the chain gives null, the same result as a missing
            // alias.
            return null;      	
        }
        
        return prevNode;      	
    }
    
    /**
     * Generates an array of random bytes.
     *
     * @param count the number of random bytes to place in the array
     *
     * @return an array of random bytes
     */
    public byte [] generateRandomBytes(int count)
    {
        if (secureRandom == null)
            return null;
        
        byte[] buffer;
        // Allocates exactly count bytes. Zero gives an empty array and a negative count throws
        // NegativeArraySizeException.
        secureRandom.nextBytes(buffer = new byte[count]);
        return buffer;
    }
    
    /**
     * Parses a list of length-prefixed distinguished names and loads the chain
     * of the alias the key manager chooses for those issuers.
     */
    public com.ibm.sslite.CryptoEngine [] parseTrustedIssuers(
        byte [] buffer,
        int start,
        int len,
        int keyExchangeType,
        boolean bServer)
    {
        // offset is measured from start. The region from start to start+len holds entries, each a
        // two-byte big-endian length followed by that many bytes of an encoded name.
        int offset = 0;
        int chunkLength;
        byte [] nameBytes;
        X500Name x500;
        ArrayList v = new ArrayList();
        X500Name [] issuers = null;
        com.ibm.sslite.CryptoEngine [] pkc = null;
        String alias;
        
        if (keyManager == null)
            return null;
        
        if (buffer != null) {
            do {
                // For example, with len 10 and a length prefix of 8, offset becomes 2, the 8 name
                // bytes fit, offset reaches 10, and the loop ends exactly at len.
                chunkLength = JsseCredentialProvider.readUnsignedShort(buffer, start+offset); 
                offset += 2;
                
                // A length running past the region stops parsing early. The leftover bytes then
                // fail the offset check below. For example, a prefix of 9 with len 10 leaves
                // offset at 2.
                if (((len - offset) < chunkLength) || (chunkLength < 0))
                    break;
                
                nameBytes = new byte[chunkLength];
                System.arraycopy(buffer, start+offset, nameBytes, 0, chunkLength);
                
                try {
                    x500 = new X500Name(nameBytes);
                } catch (IOException ioe) {
                    if (debugEnabled)
                        System.out.println(decode(""));
                    
                    // A name that does not parse rejects the whole list with reason 2 instead of
                    // skipping the entry.
                    throw new com.ibm.sslite.CryptoException(2);
                }
                
                if (debugEnabled)
                    System.out.println(new StringBuffer().append(decode("")).append(x500).toString());
                
                v.add(x500);
                
                offset += chunkLength;
            } while ((offset + 5) < len);
            
            if (offset != len) {
                if (debugEnabled)
                    System.out.println(decode(""));
                
                throw new com.ibm.sslite.CryptoException(2);
            }
            
            // issuers stays null when no buffer was given, which X509KeyManager treats as no
            // restriction on the issuer.
            issuers = (X500Name [])v.toArray(new X500Name[v.size()]);                               	
        }
        
        String [] keyType = new String[1];
        // keyExchangeType 1 picks the first decoded key type and any other value picks the second.
        keyType[0] = (keyExchangeType == 1 ? decode("") : decode(""));
        
        // select the credential.
            
        if (bServer) {
            // The server selection takes one key type string, while the client selection takes the
            // one-element array.
            alias = keyManager.chooseServerAlias(keyType[0], issuers, null);
        } else {
            alias = keyManager.chooseClientAlias(keyType, issuers, null);
        }
       
        // The result always has exactly one element, which is null if no alias or no usable chain
        // was found.
        pkc = new com.ibm.sslite.CryptoEngine[1];
        pkc[0] = loadCertChainForAlias(alias);
        
        return pkc;
    }
    
    /**
     * Chooses an alias for the given key type without issuer restrictions and
     * loads its certificate chain.
     *
     * @return the loaded chain, or null if none is available
     */
    public com.ibm.sslite.CryptoEngine selectIdentity(
        int clientKeyType,
        boolean certChainOnly,
        boolean bServer)
    {
        String alias = null;
        
        if (keyManager == null)
            return null;
        
        // Both the key type and the client's key type array depend only on whether clientKeyType
        // is 1.
        String keyType = (clientKeyType == 1) ? decode("") : decode("");
        String [] sigAlgs = new String [1];
        sigAlgs[0] = (clientKeyType == 1) ? decode("") : decode("");
        
        if (bServer)
            alias = keyManager.chooseServerAlias(keyType, null, null);
        else
            alias = keyManager.chooseClientAlias(sigAlgs, null, null);
        
        // Returns null whenever the chosen alias yields no chain or key, or the chain cannot be
        // linked.
        return loadCertChainForAlias(alias);
    }
    
    /**
     * Checks the peer's certificate chain with the trust manager.
     */
    public boolean verifyPeer(com.ibm.sslite.CryptoEngine peerCert, boolean bServer)
    {
        if (trustManager == null)
            return false;                               
        
        // certChain is null if peerCert is null or conversion failed. KeyStoreTrustManager then
        // throws, which the catch below turns into false.
        X509Certificate [] certChain = buildChain(peerCert);
        
        try {               		
            // bServer selects the server check, meaning the peer is the server. The authentication
            // type passed is a fixed decoded constant.
            if (bServer) 
                trustManager.checkServerTrusted(certChain, decode(""));
            else
                trustManager.checkClientTrusted(certChain, decode(""));
            
        } catch (Exception e) {
            // Every exception counts as untrusted, including runtime exceptions such as
            // IllegalArgumentException.
            return false;                                                   	
        }
        
        return true;
    }
    
    /**
     * Encodes the issuers accepted by the trust manager.
     */
    public byte [] encodeTrustedIssuers()
    {
        if (trustManager == null)
            return null;                               
        
        X509Certificate [] trustedIssuers = trustManager.getAcceptedIssuers();
        
        // encode the accepted issuers of the trust manager
        com.ibm.sslite.CryptoContext buffer = new com.ibm.sslite.CryptoContext();
        
        for (int i = 0; i < trustedIssuers.length; i++) {
            com.ibm.sslite.CryptoEngine info = null;
            try {
                info = new com.ibm.sslite.CryptoEngine(trustedIssuers[i].getEncoded(), null);
                // The engine returned by importCertificate, not the one constructed, is the one
                // registered as an issuer.
                info = buffer.importCertificate(info, null);
                buffer.addIssuer(info, 1);
            } catch (Exception e) {
                // A certificate that fails to import is skipped so the remaining issuers are still
                // encoded.
                continue;
            }			
        }                   
        
        return buffer.encodeTrustedIssuers();
    }
    
    /**
     * Reads an unsigned short value at a given index in the given buffer.
     */
    static final int readUnsignedShort(byte [] buf, int index)
    {
        // Big-endian and always between 0 and 65535. For example, the bytes 0x01 and 0x02 give
        // 258.
        return ((buf[index] & 0xff) << 8) |  // high byte
            (buf[index + 1] & 0xff); // low byte
    }
    
    /**
     * XOR-decodes a string constant with a five-character repeating key.
     */
    private static String decode(String s)
    {
        // XOR with the repeating five-value key is its own inverse, so encoding and decoding use
        // the same routine.
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
    
    /**
     * This initializer comes before the static block in the source, so it runs first and does not
     * overwrite the value the block sets.
     */
    private static boolean debugEnabled = false;
    
    static {
        // Reads the property through doPrivileged, so the read uses this code's own permissions
        // when a security manager is active.
        String str = (String)AccessController.doPrivileged(new SystemPropertyAction());
        if (str != null)
            debugEnabled = str.equalsIgnoreCase(decode(""));
    }
    
}
