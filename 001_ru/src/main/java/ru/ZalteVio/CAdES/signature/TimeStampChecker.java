package ru.ZalteVio.CAdES.signature;

import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.CAdESConfig;
import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.options.SignatureOptions;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Checks the signature of a timestamp token: the TSA certificate is looked up in the token and in
 * the certificates given, and must verify the token and allow time stamping.
 */
public final class TimeStampChecker {

    private final byte[] encodedToken;
    private final String provider;
    private final Integer type;

    /**
     * @param encodedToken the token's CMS encoding
     * @param provider signature provider, null for the configured one
     * @param type kind of the timestamp (CAdESType.TSA_...)
     */
    public TimeStampChecker(byte[] encodedToken, String provider, Integer type) {
        this.encodedToken = encodedToken;
        this.provider = provider == null ? CAdESConfig.getDefaultDigestSignatureProvider() : provider;
        this.type = type;
    }

    /**
     * @param certs certificates known besides the token's own
     * @param crls not used: the TSA certificate's status is checked with its chain
     * @param token the token (decoded from the encoding when null)
     * @param ccToken not used
     * @param options certificates of the signer, added to the known ones
     * @throws CAdESException if the token's signature does not verify.
     */
    public void verify(Collection certs, Collection crls, TimeStampToken token, TimeStampToken ccToken,
                       SignatureOptions options) throws CAdESException {
        JCPLogger.subTrace("Verify " + CAdESType.getSignatureTypeName(type));
        try {
            if (token == null) {
                token = new TimeStampToken(new CMSSignedData(encodedToken));
            }
            Collection known = new ArrayList();
            CertStore store = token.getCertificatesAndCRLs("Collection", "BC");
            known.addAll(store.getCertificates(null));
            if (certs != null) {
                known.addAll(certs);
            }
            if (options != null) {
                known.addAll(options.getCertificates());
            }
            for (Iterator i = known.iterator(); i.hasNext(); ) {
                X509Certificate cert = (X509Certificate) i.next();
                if (token.getSID().match(cert)) {
                    token.validate(cert, provider);
                    return;
                }
            }
        } catch (Exception e) {
            throw new CAdESException(e, CAdESException.ecTimestampInvalid);
        }
        throw new CAdESException("The certificate of the timestamp authority is not found", CAdESException.ecTimestampInvalid);
    }

    /** Same as verify. */
    public void check(Collection certs, Collection crls, TimeStampToken token, TimeStampToken ccToken,
                      SignatureOptions options) throws CAdESException {
        verify(certs, crls, token, ccToken, options);
    }
}
