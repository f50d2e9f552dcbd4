/*
 * Walks from a target certificate up to a self-signed one: at each step issuerOf picks an issuer
 * from the given set, and parse adds it to the path until subject equals issuer. The result is
 * kept for getChain and getX509Chain, which return copies and return null before parse succeeds.
 */
package ru.ZalteVio.JCP.tools;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Построение цепочки от сертификата к корневому из данного набора сертификатов: издатель
 * ищется по имени, подпись сертификата проверяется его открытым ключом.
 */
public class CertChainParser {

    private final Certificate[] certificates;
    private final X509Certificate target;
    private X509Certificate[] chain;

    public CertChainParser(Certificate[] certificates, X509Certificate target) {
        this.certificates = certificates;
        this.target = target;
    }

    private X509Certificate issuerOf(X509Certificate cert) {
        for (int i = 0; i < certificates.length; i++) {
            if (!(certificates[i] instanceof X509Certificate)) {
                continue;
            }
            X509Certificate candidate = (X509Certificate)certificates[i];
            // A name match alone is not enough: the signature must verify with the candidate's
            // public key, so of two issuers with the same name the first whose key fits is taken.
            if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(candidate.getPublicKey());
                    return candidate;
                } catch (Exception e) {
                    // не тот издатель: ищем дальше
                }
            }
        }
        return null;
    }

    public void parse() throws ChainParserException {
        Vector<X509Certificate> path = new Vector<X509Certificate>();
        X509Certificate current = target;
        path.add(current);
        while (!current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
            X509Certificate issuer = issuerOf(current);
            if (issuer == null) {
                throw new ChainParserException(current.getIssuerX500Principal().getName());
            }
            // A certificate seen before means the names form a loop; without this check the walk
            // would never end.
            if (path.contains(issuer)) {
                throw new ChainParserException(issuer.getSubjectX500Principal().getName());
            }
            path.add(issuer);
            current = issuer;
        }
        chain = path.toArray(new X509Certificate[path.size()]);
    }

    /** Цепочка от сертификата к корневому. */
    public Certificate[] getChain() {
        return getX509Chain();
    }

    public X509Certificate[] getX509Chain() {
        return chain == null ? null : chain.clone();
    }
}
