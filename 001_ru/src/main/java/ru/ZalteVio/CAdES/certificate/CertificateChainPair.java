package ru.ZalteVio.CAdES.certificate;

import java.security.cert.X509Certificate;

/**
 * A certificate and the certificate of its issuer.
 */
public class CertificateChainPair {

    /** The certificate. */
    protected final X509Certificate certificate;

    /** The certificate of its issuer (the certificate itself for a root). */
    protected final X509Certificate issuerCertificate;

    public CertificateChainPair(X509Certificate certificate, X509Certificate issuerCertificate) {
        this.certificate = certificate;
        this.issuerCertificate = issuerCertificate;
    }

    public final X509Certificate getCertificate() {
        return certificate;
    }

    public final X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }
}
