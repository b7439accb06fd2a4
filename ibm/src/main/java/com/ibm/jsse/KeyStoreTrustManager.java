/*
 * Implements X509TrustManager on top of a KeyStore, whose entries are loaded into an sslite
 * KeyProvider that decides whether a chain ends in a trusted certificate. Both check methods go
 * through validateChain. It checks each certificate's dates and builds linked CryptoEngine nodes
 * from the root down to the leaf. It then requires an extension on the middle certificates, asks
 * the KeyProvider for a trust decision, and checks the leaf's key usage and extensions. Failures
 * surface as CertificateException, with sslite reason codes mapped to their own messages.
 * getAcceptedIssuers reads the trusted certificate entries straight from the KeyStore.
 */
package com.ibm.jsse;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

final class KeyStoreTrustManager implements X509TrustManager
{
    KeyStore keyStore;
    com.ibm.sslite.KeyProvider chainValidator;
    
    private void validateChain(X509Certificate [] certChain, boolean bLocal, String keyExchangeAlg) throws CertificateException
    {
        com.ibm.sslite.CryptoEngine chainEngine;
        com.ibm.sslite.CryptoEngine chainEngineCurrent = null;
        
        // A bad argument is reported as IllegalArgumentException, not CertificateException, so
        // callers that catch only CertificateException do not catch it.
        if (certChain == null || certChain.length == 0)
            throw new IllegalArgumentException(decode(""));
        
        if (keyExchangeAlg == null || keyExchangeAlg.length() == 0)
            throw new IllegalArgumentException(decode(""));
        
        try {
            // One timestamp is used for every certificate so the whole chain is judged at the same
            // instant.
            Date now = new Date();
        
            // walk from the root down to the leaf, linking each certificate to its issuer
            for (int i = certChain.length - 1; i >= 0; i--) {
                certChain[i].checkValidity(now);
            
                chainEngine = new com.ibm.sslite.CryptoEngine(certChain[i].getEncoded(), null);
            
                if (chainEngineCurrent != null) {
                    // Each certificate is linked to the node built just before it, which is its
                    // issuer. When the loop ends, chainEngineCurrent is the leaf node.
                    chainEngineCurrent.addToChain(chainEngine, true);
                }
            
                chainEngineCurrent = chainEngine;
            
                // The root is skipped here and checkIntermediateExtension returns early for the
                // leaf. With three certificates only index 1 is checked, and with two none are.
                if (i != certChain.length - 1)
                    checkIntermediateExtension(certChain[i], i);
            }
                    
            // bLocal is true for checkServerTrusted and false for checkClientTrusted.
            if (!chainValidator.isTrusted(chainEngineCurrent, bLocal)) {
                throw new CertificateException(decode(""));
            }
        
            // Only the leaf's purpose is checked, with bLocal reused as the server flag.
            checkCertificatePurpose(certChain[0], keyExchangeAlg, bLocal);
            
        } catch (com.ibm.sslite.CryptoException e) {
            
            // Reasons 2, 14, 10 and 23 each get their own decoded message, and any other reason
            // gets a message-less exception.
            if (e.reason == 2) {
                throw new CertificateException(decode(""));
            } 
            
            if (e.reason == 14) {
                throw new CertificateException(decode(""));
            } 
            
            if (e.reason == 10) {
                throw new CertificateException(decode(""));
            } 
            
            if (e.reason == 23) {
                throw new CertificateException(decode(""));
            }
            
            throw new CertificateException();
        } catch (CertificateException e) {
            // Rethrowing keeps only the message, so subclasses such as CertificateExpiredException
            // reach the caller as a plain CertificateException without a cause.
            throw new CertificateException(e.getMessage());
        }
    }
        KeyStoreTrustManager(KeyStore keyStore) throws KeyStoreException
        {
            this.keyStore = keyStore;
            chainValidator = new com.ibm.sslite.KeyProvider();
           		
            try {
                // A load failure of any kind becomes a KeyStoreException with no cause. The stack
                // trace is printed only in debug mode.
                chainValidator.loadKeyStore(keyStore, null);
            } catch (Exception e) {
                if (debugEnabled)
                    e.printStackTrace();
                	throw new KeyStoreException();
            }
        }
    
    public void checkClientTrusted(X509Certificate [] certChain, String keyExchangeAlg) throws CertificateException
    {
        if (debugEnabled) {
            int i;
            System.out.println(decode(""));
            for (i = 0; i < certChain.length; i++)
                System.out.println(new StringBuffer().append(decode("")).append(certChain[i].toString()).toString());
        }
        
        // false marks the peer as a client for both the trust lookup and the key-usage rules.
        validateChain(certChain, false, keyExchangeAlg);
        
    }
            	
    public void checkServerTrusted(X509Certificate [] certChain, String keyExchangeAlg) throws CertificateException
    {
        if (debugEnabled) {
            int i;
            System.out.println(decode(""));
            for (i = 0; i < certChain.length; i++)
                System.out.println(new StringBuffer().append(decode("")).append(certChain[i].toString()).toString());
        }
        
        // true switches checkCertificatePurpose to the server rules, which depend on the key
        // exchange algorithm.
        validateChain(certChain, true, keyExchangeAlg);
        
    }
    
    /**
     * Returns the trusted certificate entries of the key store.
     *
     * @return X509Certificate []
     */
    public X509Certificate [] getAcceptedIssuers()
    {
        /*
         The same certificate may be stored under several aliases; the hash map
         keeps each certificate only once.
        */
        HashMap certHash = new HashMap();
        // Stays null if the KeyStore throws, because the catch below swallows the exception.
        X509Certificate [] trustedAnchors = null;
        Certificate cert;
        
        try {
            Enumeration aliases = keyStore.aliases();
            
            while (aliases.hasMoreElements()) {              
                String alias = (String)aliases.nextElement();
                
                // Only trusted-certificate entries count. Certificates inside key entries are not
                // offered as issuers.
                if (keyStore.isCertificateEntry(alias)) {
                    cert = keyStore.getCertificate(alias);
                    
                    if (cert instanceof X509Certificate) {
                        // The certificate is both key and value, so equal certificates under
                        // different aliases collapse into one entry.
                        certHash.put(cert, cert);
                    }
                }
            }
            
            trustedAnchors = new X509Certificate[certHash.size()];
            // The array order follows HashMap iteration, not alias order.
            certHash.values().toArray(trustedAnchors);            
        } catch (Exception e) {           
        }
        
        return trustedAnchors;
    }
    
    /**
     * Requires the given extension on every certificate above the leaf.
     *
     * @param cert the certificate to check
     * @param level its position in the chain
     *
     * @exception CertificateException if the extension is missing
     */
    private void checkIntermediateExtension(X509Certificate cert, int level) throws CertificateException
    {
        if (level == 0)
            return;
        
        // The required extension is identified by a decoded constant. A certificate without it is
        // rejected.
        byte[] b = cert.getExtensionValue(decode(""));
        
        if (b == null) {
            if (debugEnabled) {
                System.out.println(new StringBuffer().append(decode("")).append(level).toString());
                System.out.println(cert);
            }
            
            throw new CertificateException(decode(""));      	
        }
    }
    
    /**
     * Checks the key usage, extended key usage and critical extensions of the
     * end-entity certificate.
     *
     * @param clientCert the end-entity certificate
     * @param keyExchangeAlg the key exchange algorithm
     * @param bServer true if the certificate belongs to a server
     *
     * @exception CertificateException if the certificate may not be used
     */
    private void checkCertificatePurpose(X509Certificate clientCert, String keyExchangeAlg, boolean bServer) throws CertificateException
    {
        Set criticalExts = clientCert.getCriticalExtensionOIDs();
        boolean [] keyUsage;
        String msg, flavor;
        boolean digital_sig = false, ke_or_agree = false;
        
        if (criticalExts == null)
            criticalExts = Collections.EMPTY_SET;
        
        // These three extensions are treated as handled here, so they do not count as unrecognised
        // critical extensions at the end.
        criticalExts.remove(decode(""));
        criticalExts.remove(decode(""));
        criticalExts.remove(decode(""));
        
        // the key usage bits required depend on the key exchange algorithm
        keyUsage = clientCert.getKeyUsage();
        
        // A certificate with no key usage extension skips all key-usage checks.
        if (keyUsage != null) {
            if (keyUsage.length != 0) {       
                // Bit 0 of X.509 key usage is digitalSignature and bit 2 is keyEncipherment. A
                // short array treats bit 2 as unset.
                digital_sig = keyUsage[0];
                ke_or_agree = keyUsage.length >= 3 ? keyUsage[2] : false;
                msg = decode("");
                flavor = decode("");
                // A client certificate always needs bit 0, whatever the key exchange algorithm.
                if (!bServer) {
                    if (!digital_sig)
                        throw new CertificateException(msg);
                } else {
                    // For a server, the algorithm is matched against decoded substrings in order
                    // and the first match wins. One branch needs bit 2, the others bit 0, and an
                    // unmatched algorithm is rejected.
                    if (keyExchangeAlg.indexOf(decode("")) != -1) {       
                        if (!digital_sig)
                            throw new CertificateException(msg);
                    } else if (keyExchangeAlg.indexOf(decode("")) != -1) {
                        if (!digital_sig)
                            throw new CertificateException(msg);                   	
                    } else if (keyExchangeAlg.indexOf(decode("")) != -1) {
                        if (!digital_sig)
                            throw new CertificateException(msg);
                    } else if (keyExchangeAlg.indexOf(decode("")) != -1) {
                        if (!ke_or_agree)
                            throw new CertificateException(flavor);
                    } else if (keyExchangeAlg.indexOf(decode("")) != -1)  {
                        if (!digital_sig)
                            throw new CertificateException(msg);
                    } else 
                        throw new CertificateException(new StringBuffer().append(decode("")).append(keyExchangeAlg).toString());
                }
            } else
                throw new CertificateException(decode(""));
        }
        
        // The extended key usage and critical-extension checks run only when a system property
        // compares, as a string, at or above a decoded constant.
        if (System.getProperty(decode("")).compareTo(decode("")) >= 0) {
            List extKeyUsage;
            extKeyUsage = clientCert.getExtendedKeyUsage();
            
            if (extKeyUsage != null) {
                // Extended key usage is enforced only when that extension is critical. It is
                // removed so it is not reported as unrecognised below.
                if (criticalExts.contains(decode("")))
                {
                    criticalExts.remove(decode(""));
                    
                    msg = decode("");
                    
                    // One decoded purpose satisfies both sides. Otherwise a server needs one
                    // side-specific purpose and a client another.
                    if (!extKeyUsage.contains(decode(""))) {
                        if (bServer) {
                            if (!extKeyUsage.contains(decode("")))
                                throw new CertificateException(new StringBuffer().append(msg).append(decode("")).toString());                   	
                        } else {
                            if (!extKeyUsage.contains(decode("")))
                                throw new CertificateException(new StringBuffer().append(msg).append(decode("")).toString());
                        }
                    }
                }
            }
            
            // Any critical extension still left after the removals above rejects the certificate,
            // and the leftover extensions are listed in the message.
            if (!criticalExts.isEmpty())                               	
                throw new CertificateException(new StringBuffer().append(decode("")).append(criticalExts).toString());
        }
    }
    
    /**
     * XOR-decodes a string constant with a five-character repeating key.
     */
    private static String decode(String s)
    {
        // Same XOR scheme as the credential provider but with its own key values, so constants do
        // not carry over between the classes.
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
    
    private static boolean debugEnabled = false;
    
    static {
        // Uses the same privileged property read as JsseCredentialProvider, so both classes switch
        // debug output together.
        String str = (String)AccessController.doPrivileged(new SystemPropertyAction());
        if (str != null)
            debugEnabled = str.equalsIgnoreCase(decode(""));
    }
}
