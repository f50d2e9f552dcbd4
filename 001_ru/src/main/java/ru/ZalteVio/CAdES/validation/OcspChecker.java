package ru.ZalteVio.CAdES.validation;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;

import ru.ZalteVio.CAdES.certchain.CertChainValidator;
import ru.ZalteVio.CAdES.certificate.CertificateChainPair;
import ru.ZalteVio.CAdES.certs.CertChainFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.options.SignatureOptions;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.CAdES.validation.ocsp.OcspResponseVerifier;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Checks a certificate's status with the OCSP responses of the signer's revocation values.
 */
public final class OcspChecker {

    private final String provider;
    private final SignatureOptions options;

    /**
     * @param provider signature provider
     * @param options the signer's options (revocation values, certificates)
     * @param validator the chain validator of the signer (not used)
     */
    public OcspChecker(String provider, SignatureOptions options, CertChainValidator validator) {
        this.provider = provider;
        this.options = options;
    }

    /**
     * @param ref the certificate's revocation reference
     * @param pair the certificate and its issuer
     * @param fromDate the time the status is needed for
     * @param policy RP_IGNORE accepts any certificate
     * @return whether a good status produced no earlier than fromDate is found and none says revoked, counting
     *     only responses that their responder signed
     */
    public boolean verify(CrlOcspRef ref, CertificateChainPair pair, Date fromDate, RevocationPolicy policy)
            throws CAdESException {
        if (policy == RevocationPolicy.RP_IGNORE) {
            return true;
        }
        RevocationValues values = options.getRevocationValues();
        if (values == null || values.getOcspVals() == null || ref == null || ref.getOcspids() == null) {
            return false;
        }
        OcspResponseVerifier verifier = new OcspResponseVerifier(provider, null);
        boolean good = false;
        for (BasicOCSPResponse response : values.getOcspVals()) {
            BasicOCSPResp resp = new BasicOCSPResp(response);
            if (fromDate != null && resp.getProducedAt().before(fromDate)) {
                continue;
            }
            if (!isSignedByResponder(resp, pair.getIssuerCertificate())) {
                continue;
            }
            for (SingleResp single : resp.getResponses()) {
                if (!single.getCertID().getSerialNumber().equals(pair.getCertificate().getSerialNumber())) {
                    continue;
                }
                if (single.getCertStatus() instanceof RevokedStatus) {
                    return false;
                }
                try {
                    verifier.checkSingleResponse(pair.getIssuerCertificate(), single,
                        Collections.singletonList(pair.getCertificate()));
                    good = true;
                } catch (CAdESException e) {
                    JCPLogger.ignoredException(e);
                }
            }
        }
        return good;
    }

    /**
     * Whether the response verifies under its responder's key. The responder, found by the response's
     * responder ID among the signer's certificates, the response's and the issuer, is the issuer itself
     * or a certificate for OCSP signing (id-kp-OCSPSigning) that the issuer signed.
     */
    private boolean isSignedByResponder(BasicOCSPResp resp, X509Certificate issuer) {
        try {
            List candidates = new ArrayList(options.getCertificates());
            X509Certificate[] responseCerts = resp.getCerts("BC");
            if (responseCerts != null) {
                candidates.addAll(Arrays.asList(responseCerts));
            }
            candidates.add(issuer);
            X509Certificate responder = new CertChainFinder(candidates).findByResponderId(
                resp.getResponderId().toASN1Object());
            if (responder == null) {
                return false;
            }
            if (!responder.equals(issuer)) {
                if (!Utility.hasExtendedKeyUsage(responder, "1.3.6.1.5.5.7.3.9")) {
                    return false;
                }
                responder.verify(issuer.getPublicKey(), provider);
            }
            return resp.verify(responder.getPublicKey(), provider);
        } catch (Exception e) {
            JCPLogger.ignoredException(e);
            return false;
        }
    }
}
