package ru.ZalteVio.CAdES.revocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Base of the collectors of revocation values for a certificate: provider, digest algorithm,
 * the period the values must cover and the certificates known besides the chain.
 */
public abstract class RevocationCollector {

    protected final String provider;
    protected final String hashAlgorithm;
    protected final Date startValidationTime;
    protected final Date endValidationTime;
    protected final Collection additionalCerts;

    protected RevocationCollector(String provider, String hashAlgorithm, Date startValidationTime,
                                  Date endValidationTime, Collection additionalCerts) {
        this.provider = provider;
        this.hashAlgorithm = hashAlgorithm;
        this.startValidationTime = startValidationTime;
        this.endValidationTime = endValidationTime;
        this.additionalCerts = additionalCerts == null ? new ArrayList() : additionalCerts;
    }
}
