/*
 * Verifies a CAdES signature over the given data: it turns on CRL fetching from certificate
 * distribution points, builds the signature object and checks it against the supplied
 * certificates. The CRLs are used only when some are supplied.
 */
package ru.ralvotec.crypto.impl.verifier;

import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;

import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.exception.CAdESException;

public class ZalteVioJCPCAdESVerifier {

    public static CAdESSignature verifyCAdES(byte[] data, byte[] sign, Collection<X509Certificate> certificates, Collection<X509CRL> crls) throws CAdESException, CRLException, CertificateException {
        // Sets JVM-wide system properties on every call, so the setting also affects any other
        // certificate-path checks in the same process.
        init();
        CAdESSignature cadesSignature = new CAdESSignature(sign, data, null);
        // A null or empty CRL collection selects the overload that takes certificates only.
        if (crls != null && crls.size() > 0)
            cadesSignature.verify(certificates, crls);
        else
            cadesSignature.verify(certificates);

        return cadesSignature;
    }

    public static CAdESSignature verifyCAdES_XLnongType1(byte[] data, byte[] sign) throws CAdESException, CRLException, CertificateException {
        // Passes no certificates and no CRLs, so verification relies only on what the signature
        // object can find by itself.
        return verifyCAdES(data, sign, null, null);
    }


    /**
     * Sets the same CRL distribution-point switch under three property names, so each provider
     * that reads its own name picks it up.
     */
    private static void init() {
        System.setProperty("ru.ZalteVio.reprov.enableCRLDP", "true");
        System.setProperty("com.sun.security.enableCRLDP", "true");
        System.setProperty("com.ibm.security.enableCRLDP", "true");
    }
}
