/*
 * Finds the end certificate of an unordered set, then hands the set to CertChainParser to walk
 * from it to the root. build must run before getChain, which otherwise returns null.
 */
package ru.ZalteVio.JCP.tools;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Упорядочивание набора сертификатов (например, из файла .p7b) в цепочку: от сертификата,
 * который не издал ни один другой сертификат набора, к корневому.
 */
public class CertChainBuilder {

    private final Certificate[] certificates;
    private Certificate[] chain;

    public CertChainBuilder(Certificate[] certificates) {
        this.certificates = certificates;
    }

    public void build() throws ChainParserException {
        X509Certificate leaf = null;
        // Example: A issued by B, B issued by self-signed R, in order R, B, A: R issues B and B
        // issues A, so both are skipped and A is the leaf. Self-signed certificates do not count
        // as issued by the candidate.
        for (int i = 0; i < certificates.length && leaf == null; i++) {
            X509Certificate candidate = (X509Certificate) certificates[i];
            boolean issuer = false;
            for (int j = 0; j < certificates.length; j++) {
                X509Certificate other = (X509Certificate) certificates[j];
                if (other != candidate
                    && other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal())
                    && !other.getSubjectX500Principal().equals(other.getIssuerX500Principal())) {
                    issuer = true;
                }
            }
            if (!issuer) {
                leaf = candidate;
            }
        }
        if (leaf == null) {
            throw new ChainParserException("");
        }
        CertChainParser parser = new CertChainParser(certificates, leaf);
        parser.parse();
        chain = parser.getChain();
    }

    /** Цепочка от конечного сертификата к корневому. */
    public Certificate[] getChain() {
        return chain;
    }
}
