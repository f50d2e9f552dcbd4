package ru.ZalteVio.CAdES.check.crl;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import ru.ZalteVio.CAdES.certificate.CertificateChainPair;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Whether a CRL can give the status of a certificate.
 */
public final class CrlValidityChecker {

    private CrlValidityChecker() {
    }

    /**
     * The CRL must be issued by the certificate's issuer and verify with the key of its signer.
     * @param crl the CRL
     * @param signer the certificate that signed the CRL
     * @param pair the certificate and its issuer
     */
    public static boolean isValidFor(X509CRL crl, X509Certificate signer, CertificateChainPair pair) {
        if (!crl.getIssuerX500Principal().equals(pair.getCertificate().getIssuerX500Principal())) {
            return false;
        }
        try {
            crl.verify(signer.getPublicKey());
            return true;
        } catch (Exception e) {
            JCPLogger.ignoredException(e);
            return false;
        }
    }
}
