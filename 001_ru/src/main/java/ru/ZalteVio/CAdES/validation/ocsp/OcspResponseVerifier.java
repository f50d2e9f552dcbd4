package ru.ZalteVio.CAdES.validation.ocsp;

import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

import ru.ZalteVio.CAdES.CAdESConfig;
import ru.ZalteVio.CAdES.exception.CAdESException;

/**
 * Checks of an OCSP response: production time, signature algorithm and the status it gives.
 */
public final class OcspResponseVerifier {

    /** id-pkix-ocsp-nocheck */
    private static final String OCSP_NOCHECK = "1.3.6.1.5.5.7.48.1.5";

    private final String provider;

    /**
     * @param provider signature provider, null for the configured one
     * @param issuer not used
     */
    public OcspResponseVerifier(String provider, X509Certificate issuer) {
        this.provider = provider == null ? CAdESConfig.getDefaultDigestSignatureProvider() : provider;
    }

    /**
     * The response must be produced inside the period (a null bound is open).
     * @throws CAdESException otherwise.
     */
    public static void checkValidityTime(BasicOCSPResp resp, Date start, Date end) throws CAdESException {
        Date produced = resp.getProducedAt();
        if ((start != null && produced.before(start)) || (end != null && produced.after(end))) {
            throw new CAdESException("OCSP response produced at " + produced + " is outside the period "
                + start + " - " + end, CAdESException.ecRevocationWrongOcspResponsePeriod);
        }
    }

    /**
     * The provider must offer the response's signature algorithm.
     * @throws CAdESException otherwise.
     */
    public void checkSignatureAlgorithm(BasicOCSPResp resp) throws CAdESException {
        try {
            Signature.getInstance(resp.getSignatureAlgOID(), provider);
        } catch (Exception e) {
            throw new CAdESException(e, CAdESException.ecRevocationWrongCertificateConstraints);
        }
    }

    /**
     * The single response must be about one of the certificates and say it is good.
     * @param responder certificate of the responder (issuer of the checked certificates)
     * @throws CAdESException otherwise.
     */
    public void checkSingleResponse(X509Certificate responder, SingleResp resp, List certificates)
            throws CAdESException {
        CertificateID id = resp.getCertID();
        boolean about = false;
        for (Iterator i = certificates.iterator(); i.hasNext(); ) {
            X509Certificate cert = (X509Certificate) i.next();
            about |= cert.getSerialNumber().equals(id.getSerialNumber());
        }
        if (!about) {
            throw new CAdESException("OCSP response is about another certificate", CAdESException.ecFinderWrongOcspRef);
        }
        Object status = resp.getCertStatus();
        if (status instanceof RevokedStatus) {
            throw new CAdESException("Certificate is revoked at " + ((RevokedStatus) status).getRevocationTime(),
                CAdESException.ecRevocationCertificateStatusIsRevoked);
        }
        if (status instanceof UnknownStatus) {
            throw new CAdESException(CAdESException.ecRevocationCertificateStatusIsUnknown);
        }
    }

    /** Whether the certificate carries the OCSP no-check extension. */
    public static boolean hasOcspNoCheck(X509Certificate cert) {
        return cert.getExtensionValue(OCSP_NOCHECK) != null;
    }
}
