/*
 * Checks one certificate, paired with its issuer certificate, for revocation evidence and for its
 * private key usage period. checkRevocation finds the certificate's position among the option
 * certificates and takes the CrlOcspRef at that same position from the option refs, so both lists
 * must be index-aligned. It passes that ref, this pair, the start date and the policies to an
 * OcspChecker. needsNoRevocationCheck is a static test that lets callers skip a certificate
 * entirely, and checkPrivateKeyUsagePeriod checks a date against the optional extension bounds;
 * failures are thrown as CAdESException.
 */
package ru.ZalteVio.CAdES.certchain;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import org.bouncycastle.asn1.x509.X509Extension;

import ru.ZalteVio.CAdES.validation.OcspChecker;
import ru.ZalteVio.CAdES.validation.RevocationPolicy;
import ru.ZalteVio.CAdES.validation.ocsp.OcspResponseVerifier;
import ru.ZalteVio.CAdES.certificate.CertificateChainPair;
import ru.ZalteVio.CAdES.certs.CertChainFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.options.SignatureOptions;
import ru.ZalteVio.CAdES.tools.AttributeUtil;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * X509 revocation chain verification
 */
public final class RevocationChecker extends CertificateChainPair {
    /**
     * Validator handed on to every OcspChecker that checkRevocation creates.
     */
    private CertChainValidator policy = null;

    public RevocationChecker(X509Certificate aCert, X509Certificate aCAcert, CertChainValidator aPolicy) {
        super(aCert, aCAcert);
        this.policy = aPolicy;
    }

    /**
     * Check revocation values.
     */
    public final CrlOcspRef checkRevocation(SignatureOptions options, Date aFromDate,
                                            RevocationPolicy revocationPolicy) throws CAdESException {

        JCPLogger.subTrace("Verify revocation status of the certificate\n\t" +
                "serial number: " + certificate.getSerialNumber().toString(16) +
                "\n\tsubject: " + certificate.getSubjectDN());

        CertChainFinder chainFinder = new CertChainFinder(options.getCertificates());
        int index = chainFinder.findIndex(options.getProvider(), certificate);

        JCPLogger.subTrace("Certificate reference index: " + index);
        // A result of -1 means the certificate was not found among the option certificates, and it
        // is reported as a wrong certificate reference.
        if (index == -1)
            throw new CAdESException("Certificate: sn " + certificate.getSerialNumber().toString(16) +
                    ", subject " + certificate.getSubjectDN() +
                    " hasn't a valid reference in the complete-certificate-references attribute", CAdESException.ecRevocationWrongCertRef);

        // Refs are read by the certificate's index, so ref i must belong to certificate i; an
        // index past the end of the refs list raises IndexOutOfBoundsException, not
        // CAdESException.
        List certRefs = new ArrayList(options.getCrlOcspRefs());
        CrlOcspRef certRef = (CrlOcspRef) certRefs.get(index);

        // verifies revocation values
        OcspChecker ocspChecker = new OcspChecker(options.getProvider(), options, policy);

        // A false result means the ref held too little evidence and is reported as unknown status;
        // on success the same ref is returned to the caller.
        if (!ocspChecker.verify(certRef, this, aFromDate, revocationPolicy))
            throw new CAdESException("Not enough revocation values for the certificate Sn " +
                    certificate.getSerialNumber().toString(16) + ", subject " +
                    certificate.getSubjectDN(), CAdESException.ecRevocationCertificateStatusIsUnknown);
        return certRef;
    }

    /**
     * True when any of three tests holds, tried in order with short-circuit: the OCSP no-check
     * extension, the id-kp-timeStamping extended key usage, or CertChainFinder.isSpecialCert for
     * the given provider.
     */
    public static boolean needsNoRevocationCheck(X509Certificate aCert, String aProvider) {
        return OcspResponseVerifier.hasOcspNoCheck(aCert) ||
                Utility.hasExtendedKeyUsage(aCert, "1.3.6.1.5.5.7.3.8") ||
                CertChainFinder.isSpecialCert(aCert, aProvider);
    }

    public final void checkPrivateKeyUsagePeriod(Date aFromDate) throws CAdESException {
        JCPLogger.subEnter();

        JCPLogger.subTrace("Check PKUP of the certificate: " +
                "sn " + certificate.getSerialNumber().toString(16) +
                " issued by " + certificate.getIssuerDN());

        try {
            DERObject der;
            // When the certificate has no private key usage period extension, nothing is checked
            // and the method returns normally.
            if ((der = AttributeUtil.getExtensionValue(certificate, X509Extension.privateKeyUsagePeriod.getId())) != null) {
                PrivateKeyUsagePeriod pkup = PrivateKeyUsagePeriod.getInstance(der);
                // Either bound may be absent from the extension; an absent bound is not
                // checked.
                Date nbPKUP = pkup.getNotBefore() != null ? pkup.getNotBefore().getDate() : null;
                Date naPKUP = pkup.getNotAfter() != null ? pkup.getNotAfter().getDate() : null;

                //plain check the siganture creation date
                if ((nbPKUP != null && !(aFromDate.after(nbPKUP) || aFromDate.equals(nbPKUP))) ||
                        (naPKUP != null && !(aFromDate.before(naPKUP) || aFromDate.equals(naPKUP))))
                    throw new CAdESException("PKUP of the certificate: sn " + certificate.getSerialNumber().toString(16) +
                            ", subject " + certificate.getSubjectDN() + " expired or not yet valid", CAdESException.ecSignaturePrivateKeyUsagePeriodExpiredOrNotYetValid);

                JCPLogger.subTrace("PKUP status of the certificate" +
                        "\n\tserial number: " + certificate.getSerialNumber().toString(16) +
                        "\n\tsubject: " + certificate.getSubjectDN() +
                        "\n\tissuer: " + certificate.getIssuerDN() +
                        "\n\tstatus: valid usage period.");
            }
        } catch (ParseException pe) {
            // ParseException comes from decoding a bound's time and is reported as an internal
            // error, like the IOException below.
            throw new CAdESException(pe, CAdESException.ecInternal);
        } catch (IOException ioe) {
            throw new CAdESException(ioe, CAdESException.ecInternal);
        }

        // Reached only when no exception was thrown, so the trace exit is not logged after a
        // failure.
        JCPLogger.subExit();
    }
}
