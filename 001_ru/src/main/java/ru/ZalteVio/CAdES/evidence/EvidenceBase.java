/*
 * Holds the inputs shared by evidence builders: a provider name, a digest algorithm identifier, an
 * optional start and end date and extra certificates for revocation values, all protected so
 * subclasses read and set them directly.
 */
package ru.ZalteVio.CAdES.evidence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import ru.ZalteVio.JCP.tools.JCPLogger;

public abstract class EvidenceBase {
    //std inputs
    protected String provider = null;
    protected String digestAlgorithm = null;

    protected Date startDate = null;
    protected Date endDate = null;

    // Certificates for revocation values
    protected final Collection additionalCerts = new ArrayList();

    // the dates are not taken over here, both start out as null
    public EvidenceBase(String aProvider, String digestAlgId,
                        Date aStartDate, Date aEndDate) {
        // Subclasses that need the dates set startDate and endDate afterwards, as
        // RevocationValuesCollector does through its setters.
        this(aProvider, digestAlgId, null, null, null);
    }

    protected EvidenceBase(String aProvider, String digestAlgId,
                           Date aStartDate, Date aEndDate,
                           Collection aAddCerts) {
        JCPLogger.subEnter();
        provider = aProvider;
        digestAlgorithm = digestAlgId;

        startDate = aStartDate;
        endDate = aEndDate;
        // The certificates are copied into this object's own list; null leaves it empty.
        if (aAddCerts != null)
            additionalCerts.addAll(aAddCerts);

        JCPLogger.subExit();
    }

}
