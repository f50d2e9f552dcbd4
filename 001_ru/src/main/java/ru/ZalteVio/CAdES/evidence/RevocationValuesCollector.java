/*
 * Gathers revocation evidence for a certificate chain and turns it into the parts of
 * complete-certificate-references and revocation-values. A caller builds it with the chain ordered
 * from signer towards the CA, may set the dates, runs collectRevocationValues and then reads the
 * getters, which show only the last run. processChain stores, for each certificate, an empty ref
 * or OCSP or CRL evidence, appending responses and CRLs to shared lists and any certificates the
 * collectors report to a pending list. Pending certificates go through the same step in bounded
 * rounds, and certificates and crlOcspRefs end with matching sizes so a ref is found by
 * certificate position.
 */
package ru.ZalteVio.CAdES.evidence;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.ocsp.OCSPException;

import ru.ZalteVio.CAdES.certificate.CertificateChainPair;
import ru.ZalteVio.CAdES.evidence.crl.CrlRevocationBuilder;
import ru.ZalteVio.CAdES.certchain.RevocationChecker;
import ru.ZalteVio.CAdES.revocation.OcspRevocationCollector;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.Util.GetProperty;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Collect the revocation values: certIds, crlOcspRefs.
 * After gatering can build compoments for
 * complete-certificate-refs and revocation-values.
 */
public final class RevocationValuesCollector extends EvidenceBase {

    /**
     * Read once when the class loads; when true, OCSP is never queried and every checked
     * certificate must get CRL evidence or collection fails.
     */
    private static final boolean disableOcspEvidence = GetProperty.getBooleanProperty("ru.ZalteVio.disableOCSPEvidence", false);

    //Entry data
    private final Collection chain = new ArrayList();
    //RevocationValues:
    //complete certificate refs
    private final Collection certIds = new ArrayList();
    //certificates of all processed chains
    private final Collection certificates = new ArrayList();
    //crl ocsp refs
    private final Collection crlOcspRefs = new ArrayList();
    //revocation values ocsp
    private final Collection ocspResponses = new ArrayList();
    //revocation values crl
    private final Collection crls = new ArrayList();

    /**
     * Entry data: full certificate chain
     */
    public RevocationValuesCollector(String aProvider, String digestAlgId, Collection aData) throws CAdESException {
        // The base constructor ignores its dates, so both start null until setStartDate or
        // setEndDate is called.
        super(aProvider, digestAlgId, null, null);
        // An empty chain is rejected here because processChain reads the chain's last element as
        // the CA.
        if (aData == null || aData.isEmpty())
            throw new CAdESException(CAdESException.ecCertificateChainIsNull);
        chain.addAll(aData);
    }

    /**
     * Takes effect on the next collectRevocationValues; the date goes to the OCSP collector for
     * every checked certificate but to the CRL builder only for the first certificate of a chain.
     */
    public final void setStartDate(Date aDate) {
        startDate = aDate;
    }

    public final void setEndDate(Date aDate) {
        endDate = aDate;
    }

    /**
     * Rebuilt on each call from the current certificates, skipping the first, the signer's:
     * [signer, CA, root, responder] gives three IDs for CA, root and responder, so ID i belongs to
     * certificate i+1 while ref i belongs to certificate i.
     */
    public final OtherCertID[] getOtherCertIds() throws CAdESException {
        certIds.clear();
        Iterator iterator = certificates.iterator();
        if (iterator.hasNext()) {
            iterator.next();
            while (iterator.hasNext()) {
                X509Certificate otherCert = (X509Certificate) iterator.next();
                OtherCertID otherCertId = buildOtherCertId(otherCert);
                certIds.add(otherCertId);
            }
        }
        return (OtherCertID[]) certIds.toArray(new OtherCertID[certIds.size()]);
    }

    /**
     * Returns the internal list itself, which the next collectRevocationValues clears and refills.
     */
    public final Collection getCertificates() {
        return certificates;
    }

    /**
     * Identifies the certificate by issuer name and serial number plus a digest of its full DER
     * encoding, computed with digestAlgorithm through the provider.
     */
    private OtherCertID buildOtherCertId(X509Certificate otherCert) throws CAdESException {
        byte[] encoded;
        try {
            encoded = otherCert.getEncoded();
            X509CertificateHolder x509CertificateStructure = new X509CertificateHolder(encoded);
            GeneralName generalName = new GeneralName(x509CertificateStructure.getIssuer());
            IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(generalName), new DERInteger(x509CertificateStructure.getSerialNumber()));
            return new OtherCertID(new AlgorithmIdentifier(digestAlgorithm), Utility.computeDigest(provider, digestAlgorithm, encoded), issuerSerial);
        } catch (CertificateEncodingException encodingException) {
            throw new CAdESException(encodingException, CAdESException.ecInternal);
        } catch (IOException ioException) {
            throw new CAdESException(ioException, CAdESException.ecInternal);
        }
    }

    /**
     * One ref per entry of getCertificates, in the same order, once collection has run.
     */
    public final CrlOcspRef[] getCrlOcspRefs() {
        return (CrlOcspRef[]) crlOcspRefs.toArray(new CrlOcspRef[crlOcspRefs.size()]);
    }

    /**
     * Chooses the arguments by what was collected: both lists, only OCSP or only CRLs; with
     * neither, null is returned. The third argument is always null.
     */
    public final RevocationValues getRevocationValues() {
        if (!ocspResponses.isEmpty() && !crls.isEmpty())
            return new RevocationValues((CertificateList[]) crls.toArray(new CertificateList[crls.size()]),
                    (BasicOCSPResponse[]) ocspResponses.toArray(new BasicOCSPResponse[ocspResponses.size()]),
                    null);
        if (!ocspResponses.isEmpty())
            return new RevocationValues(null,
                    (BasicOCSPResponse[]) ocspResponses.toArray(new BasicOCSPResponse[ocspResponses.size()]),
                    null);
        if (!crls.isEmpty())
            return new RevocationValues((CertificateList[]) crls.toArray(new CertificateList[crls.size()]), null, null);
        return null;
    }

    /**
     * All result lists are cleared first, so a second run queries the services again and replaces
     * the earlier results.
     */
    public final void collectRevocationValues() throws CAdESException {
        JCPLogger.subEnter();
        JCPLogger.subTrace("Processing of revocation values.");
        certificates.clear();
        crlOcspRefs.clear();
        ocspResponses.clear();
        crls.clear();
        certificates.addAll(chain);
        // This local list shadows the inherited additionalCerts field; it holds the certificates
        // waiting for their own round.
        Collection additionalCerts = new ArrayList();
        Collection newCerts = new ArrayList();
        Collection chainRefs = null;
        try {
            // process signer's certificate list
            JCPLogger.subTrace("Processing of revocation values for the signer's chain.");
            chainRefs = processChain(chain, additionalCerts);
        } catch (Exception e) {
            if (e instanceof CAdESException) {
                throw (CAdESException) e;
            } else {
                throw new CAdESException(e, CAdESException.ecInternal);
            }
        }
        // processChain returns one ref per chain certificate, so these first refs line up with the
        // chain copied into certificates above.
        crlOcspRefs.addAll(chainRefs);
        //process intermediate and ca certs for the signer
        int crashCount = 0;
        // Each round treats the pending certificates as one chain in the order the collectors
        // added them, so each must be followed by its issuer, ending with a CA.
        while (!additionalCerts.isEmpty()) {
            newCerts.clear();
            //try to build a chain for each unknown cert
            JCPLogger.subTrace("Processing of revocation values for other certificates (intermediate etc).");
            try {
                chainRefs = processChain(additionalCerts, newCerts);
            } catch (Exception e) {
                if (e instanceof CAdESException) {
                    throw (CAdESException) e;
                } else {
                    throw new CAdESException(e, CAdESException.ecInternal);
                }
            }
            // Certificates and their refs are appended in the same round and order, keeping the
            // two lists aligned.
            if (!additionalCerts.isEmpty())
                certificates.addAll(additionalCerts);
            if (!chainRefs.isEmpty()) {
                crlOcspRefs.addAll(chainRefs);
            } else {
                crlOcspRefs.addAll(makePlaceholderRefs(additionalCerts.size() - chainRefs.size()));
            }
            additionalCerts.clear();
            additionalCerts.addAll(newCerts);
            //just crash safe
            crashCount++;
            // The counter grows after each round, so the 32nd round throws even if nothing is
            // pending, and at most 31 rounds finish normally.
            if (crashCount > 31)
                throw new CAdESException("Circle seems is in loop!", CAdESException.ecUnknown);
        }
        // Certificates skipped as no-check get an empty ref in place, and the refs list is padded
        // at the end with empty refs until both lists are the same size.
        int missingRefs = certificates.size() - crlOcspRefs.size();
        // For example, 5 certificates and 4 refs add one empty ref; a surplus of refs is left
        // unchanged.
        if (missingRefs > 0) {
            crlOcspRefs.addAll(makePlaceholderRefs(missingRefs));
        }

        JCPLogger.subExit();
    }

    /**
     * Treats aData as an ordered chain in which element i+1 issued element i and the last element
     * is the CA. Returns exactly one ref per element, in order, while evidence goes into the
     * ocspResponses and crls fields and reported certificates into additionalCerts.
     */
    private Collection processChain(Collection aData, Collection additionalCerts) throws CAdESException, CertificateException, CRLException, NoSuchProviderException, IOException, OCSPException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, ParseException {
        JCPLogger.subTrace("Processing of revocation values for one chain.");
        X509Certificate[] chain = (X509Certificate[]) aData.toArray(new X509Certificate[aData.size()]);
        Collection chainRefs = new ArrayList();
        X509Certificate caCert = chain[chain.length - 1];

        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];

            // Exempt certificates still get an empty ref so later refs keep their positions.
            if (RevocationChecker.needsNoRevocationCheck(cert, provider)) {
                JCPLogger.subTrace("Skip verification of the certificate\n\t" +
                        "serial number: " + cert.getSerialNumber().toString(16) +
                        "\n\tsubject: " + cert.getSubjectDN() +
                        "\n\treason: pkix-ocsp-nocheck, id-kp-timeStamping or root");
                chainRefs.addAll(makePlaceholderRefs(1));
            } else {
                JCPLogger.subTrace("Check the certificate\n\t" +
                        "serial number: " + cert.getSerialNumber().toString(16) +
                        "\n\tsubject: " + cert.getSubjectDN() +
                        "\n\tissuer: " + cert.getIssuerDN());
                // Only an exempt certificate may be last: a one-element chain whose certificate
                // needs checking gives i + 1 = 1 > 0 and throws.
                if (i + 1 > chain.length - 1)
                    throw new CAdESException("Certificate chain is too short (" + chain.length + ")", CAdESException.ecWrongCertificateChain);

                CertificateChainPair pair = new CertificateChainPair(cert, chain[i + 1]);
                CrlListID crlListId = null;
                OcspListID ocspListId = null;

                // The OCSP collector gets the full date window and the running certificates list,
                // which in a later round does not yet hold that round's certificates.
                OcspRevocationCollector ocspCollector = new OcspRevocationCollector(provider, digestAlgorithm, startDate, endDate, pair, certificates);

                JCPLogger.subTrace("Try to call to OCSP service.");
                if (disableOcspEvidence) {
                    JCPLogger.error("CAUTION! YOU HAVE DISCONNECTED THE CALL TO OCSP SERVICE ('ru.ZalteVio.disableOCSPEvidence' is set 'true'). IT MUST BE USE FOR TEST ONLY!");
                } else {
                    ocspListId = ocspCollector.collectRevocationValues(ocspResponses, additionalCerts);
                }
                // A null ID means OCSP was disabled or its collector returned no ID, so a CRL must
                // be found instead.
                if (ocspListId == null) {
                    JCPLogger.subTrace("OCSP response is lost. Try to load a CRL and " + (i == 0 ? "" : "don't ") + "check it's date.");
                    CrlRevocationBuilder crlCollector;
                    // Only the first certificate of the chain passes the dates to the CRL builder;
                    // for the rest they are null, as the log line says.
                    crlListId = (crlCollector = new ru.ZalteVio.CAdES.evidence.crl.CrlRevocationBuilder(provider, digestAlgorithm, i == 0 ? startDate : null, i == 0 ? endDate : null, new CertificateChainPair(cert, chain[i + 1]), certificates)).buildCrlListId(caCert, crls, additionalCerts);
                    if (crlListId == null)
                        throw new CAdESException("OCSP and CRL evidences are not found", CAdESException.ecOnlineCallFailed);
                }

                // Exactly one of the two IDs is set: the OCSP ID when OCSP succeeded, otherwise
                // the CRL ID.
                chainRefs.add(new CrlOcspRef(crlListId, ocspListId, null));
            }
        }

        return chainRefs;
    }

    /**
     * Each ref has neither a CRL nor an OCSP ID; a count of zero or less yields an empty
     * collection.
     */
    private static Collection makePlaceholderRefs(int placeholders) {
        Collection phList = new ArrayList();
        for (int i = 0; i < placeholders; i++) {
            CrlListID crlListId = null;
            OcspListID ocspListId = null;
            phList.add(new CrlOcspRef(crlListId, ocspListId, null));
        }
        return phList;
    }
}
