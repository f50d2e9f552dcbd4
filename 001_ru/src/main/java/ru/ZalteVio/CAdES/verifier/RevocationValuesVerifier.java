package ru.ZalteVio.CAdES.verifier;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.certchain.CertChainValidator;
import ru.ZalteVio.CAdES.certchain.RevocationChecker;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.options.SignatureOptions;
import ru.ZalteVio.CAdES.validation.RevocationPolicy;

/**
 * Checks that the revocation values of a signer give a status for every certificate of its chain
 * (except those that need none) at the time of the signature timestamp.
 */
public class RevocationValuesVerifier {

    private final String provider;
    private final SignatureOptions options;
    private final CertChainValidator validator;

    public RevocationValuesVerifier(String provider, SignatureOptions options, CertChainValidator validator) {
        this.provider = provider;
        this.options = options;
        this.validator = validator;
    }

    /**
     * @param signatureTimestamp the signature timestamp (its time is the time checked)
     * @param cadesCTimestamp the CAdES-C timestamp (not needed for the check)
     * @throws CAdESException if a certificate has no good status.
     */
    public void verify(TimeStampToken signatureTimestamp, TimeStampToken cadesCTimestamp) throws CAdESException {
        if (signatureTimestamp == null) {
            throw new CAdESException("The signature-timestamp is absent", CAdESException.ecTimestampInvalid);
        }
        Date date = signatureTimestamp.getTimeStampInfo().getGenTime();
        List chain = new ArrayList(validator.getChain());
        for (int i = 0; i + 1 < chain.size(); i++) {
            X509Certificate cert = (X509Certificate) chain.get(i);
            if (RevocationChecker.needsNoRevocationCheck(cert, provider)) {
                continue;
            }
            new RevocationChecker(cert, (X509Certificate) chain.get(i + 1), validator)
                .checkRevocation(options, date, RevocationPolicy.RP_SIGNER);
        }
    }
}
