/*
 * Builds a CrlListID reference for the signer by reading the CRL distribution point URIs of the
 * signer holder's certificate and trying them in order until one yields a usable CRL. Each
 * downloaded CRL is checked: it must be valid for the certificate and must not list it as revoked,
 * and its thisUpdate must not be earlier than startDate. Its issuer is then found among
 * additionalCerts by issuer name and authority key identifier, that issuer's chain is built and
 * the CRL signature is verified. The accepted CRL goes into createdCrls and its new chain
 * certificates into createdCerts. The returned identifier holds the CRL's issuer, thisUpdate, CRL
 * number and a digest of its DER encoding.
 */
package ru.ZalteVio.CAdES.evidence.crl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.jce.PrincipalUtil;

import ru.ZalteVio.CAdES.certificate.CertificateChainPair;
import ru.ZalteVio.CAdES.certchain.CertChainValidator;
import ru.ZalteVio.CAdES.check.crl.CrlValidityChecker;
import ru.ZalteVio.CAdES.evidence.EvidenceBase;
import ru.ZalteVio.CAdES.certs.CertChainFinder;
import ru.ZalteVio.CAdES.retrieval.CrlReader;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.AttributeUtil;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.Util.GetProperty;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Построитель ссылок на CRL (CrlListID) для сертификата подписанта.
 */
public final class CrlRevocationBuilder extends EvidenceBase {    
    /**
     * Признак отключения проверки соответствия времени создания (thisUpdate) CRL заданному времени
     */
    static private boolean skipThisUpdateCheck = GetProperty.getBooleanProperty("ru.ZalteVio.disableCRLEvidenceDate", false);
    
    /**
     * Сертификат подписанта, для которого загружаются CRL.
     */
    private CertificateChainPair signerHolder = null;
        
    /**
     * The holder's certificate, not the signerCert passed to buildCrlListId, is the one whose
     * distribution points are read and whose revocation status is checked; the remaining arguments
     * go to EvidenceBase.
     */
    public CrlRevocationBuilder(String provider, String digestAlgOid,
            Date dateSig, Date dateSgt, CertificateChainPair signerHolder,
            Collection additionalCerts) {
        
        super(provider, digestAlgOid, dateSig, dateSgt, additionalCerts);
        this.signerHolder = signerHolder;        
    }
            
    /**
     * Построить CrlListID, используя точки распространения CRL сертификата подписанта.
     *         
     * @param signerCert Подписант.
     * @param createdCrls Строимые CRL.
     * @param createdCerts Строимые сертификаты.
     * @return CRL List ID.
     * @throws CAdESException
     */
    public final CrlListID buildCrlListId(X509Certificate signerCert,
            Collection createdCrls, Collection createdCerts)
        throws CAdESException {
        JCPLogger.subTrace("Processing of CRL revocation values.");
        
        // URLs come from the holder's certificate; when it has no usable distribution point the
        // method returns null without any download.
        final Collection loadCrl = getCrlDistributionUrls(signerHolder.getCertificate());
        if (loadCrl.size() == 0) {
            JCPLogger.subTrace("CRLDP list is empty. Can not load CRLs.");
            return null;
        }
            
        String url = null;
        CrlListID result = null;

        // The loop stops at the first non-null result; a URL whose CRL cannot be read or is not
        // valid for the certificate gives null and the next URL is tried, while any CAdESException
        // (revoked, stale thisUpdate, missing CRL issuer) ends the whole search.
        for(final Iterator it = loadCrl.iterator(); it.hasNext() && result == null;) {
            url = (String) it.next();
            JCPLogger.subTrace("Try to use following url: " + url);
            result = fetchCrlListId(url, signerCert, createdCrls, createdCerts);
        }
        
        // Null here means every URL was tried and none produced an accepted CRL.
        return result;
    }

    
    /**
     * Loads and checks one CRL, records it in createdCrls and wraps it as a single-entry
     * CrlListID, or returns null so the caller moves to the next URL.
     */
    private CrlListID fetchCrlListId(String url, X509Certificate signerCert,
        Collection createdCrls, Collection createdCerts) throws CAdESException {

        X509CRL crl = null;
        try {
            crl = loadCrl(url, signerCert, createdCerts);
        } catch (Exception e) {
            // A CAdESException is rethrown unchanged to keep its error code, such as the revoked
            // status; every other failure from loading or verification becomes ecInternal.
            if (e instanceof CAdESException) {
                throw (CAdESException)e;
            } else {
                throw new CAdESException(e, CAdESException.ecInternal);
            }
        }        
        if (crl == null) {
            return null;
        }
        CertificateList crlStructure = null;
        X509CRLHolder crlHolder = null;
        try {
            // Two decoded forms are kept: the ASN.1 CertificateList is stored and digested, and
            // the holder supplies the issuer as an X500Name.
            crlStructure = Utility.toCertificateList(crl);
            crlHolder = new X509CRLHolder(crl.getEncoded());
        } catch (final CRLException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (final IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        // Добавляем новый CRL к коллекции.
        createdCrls.add(crlStructure);
        
        // The CrlIdentifier combines issuer name, thisUpdate encoded as UTCTime and the CRL number
        // taken from the CRL by Utility.
        final BigInteger crlNumber = Utility.getCrlNumber(crl);
        final X500Name issuerName = crlHolder.getIssuer();
        final CrlIdentifier crlIdentifier = new CrlIdentifier(
            issuerName, new DERUTCTime(crl.getThisUpdate()), crlNumber);
        
        // The digest covers the DER encoding of the CertificateList, using the digest algorithm
        // and provider held by EvidenceBase.
        final OtherHashAlgAndValue hashValue = new OtherHashAlgAndValue(
            new AlgorithmIdentifier(digestAlgorithm),
            new DEROctetString(                
                Utility.computeDigest(
                    provider, digestAlgorithm, crlStructure.getDEREncoded())));
    
        final CrlValidatedID crlId = 
            new CrlValidatedID(
                new OtherHash(hashValue), crlIdentifier);

        // The list always has exactly one entry, describing the CRL from this URL.
        return new CrlListID(new CrlValidatedID[] { crlId });
    }
    
    
    /**
     * Загрузить CRL по URL и проверить её.
     * Сертификаты цепочки издателя CRL добавляются в createdCerts.
     *         
     * @param crlURL URL для загрузки.
     * @param signer Подписант.
     * @param createdCerts Строимые сертификаты.
     * @return загруженный CRL или null.
     * @throws CAdESException
     */
    private X509CRL loadCrl(String crlURL, X509Certificate signer,
            Collection createdCerts) throws CAdESException,
        IOException, CRLException, CertificateException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException
    {
        
        X509CRL crl = null;

        // A read that fails with CAdESException is only logged, so an unreachable URL becomes a
        // null result rather than an error; other exceptions propagate to fetchCrlListId.
        try {
            crl = CrlReader.readCrl(crlURL);
        } catch (CAdESException e) {
            JCPLogger.ignoredException(e);
        }
        
        if (crl == null) {
            return null;
        }

        // Both the signer certificate and the holder are passed to the validity check; a CRL that
        // fails it is skipped with a trace and the caller tries the next URL.
        if (!CrlValidityChecker.isValidFor(crl, signer, this.signerHolder))
        {
            JCPLogger.subTrace("CRL issued by " + 
                crl.getIssuerDN() + " is not valid for the certificate:"
                + " sn " + this.signerHolder.getCertificate().getSerialNumber().toString(16)
                + ", subject " + this.signerHolder.getCertificate().getSubjectDN());
            return null;
        }
        
        // The revocation lookup uses the holder's certificate, so a revoked holder raises
        // ecRevocationCertificateStatusIsRevoked with the entry's revocation date and no further
        // URL is tried.
        X509Certificate cert = this.signerHolder.getCertificate();
        
        // Если сертификат отозван.
        if (crl.isRevoked(cert)) {
            final X509CRLEntry entry =
                crl.getRevokedCertificate(this.signerHolder.getCertificate());
                
            throw new CAdESException("Certificate: sn " + cert.getSerialNumber().toString(16)
            		+ ", subject " + cert.getSubjectDN()
                    + " is REVOKED on " + entry.getRevocationDate(),                    
                    CAdESException.ecRevocationCertificateStatusIsRevoked);
        }
        
        // Если время не задано, проверка thisUpdate не выполняется.
        if(this.startDate != null) {
            // The check can be turned off with the system property
            // ru.ZalteVio.disableCRLEvidenceDate; each skip is logged as an error.
            if (!skipThisUpdateCheck) {
                JCPLogger.subTrace("Compare CRL thisUpdate and signature-timestamp.");
                // Only a thisUpdate strictly earlier than startDate is rejected: a CRL issued one
                // second before startDate fails with ecRevocationCertificateStatusIsUnknown, while
                // one issued at startDate exactly is accepted.
                if(crl.getThisUpdate().before(this.startDate)) {
                    throw new CAdESException("CRL issued by " +
                            crl.getIssuerDN() + ", has wrong thisUpdate " + 
                                crl.getThisUpdate() + " if compare to " + this.startDate, 
                            CAdESException.ecRevocationCertificateStatusIsUnknown);
                }
            } else {
                JCPLogger
                        .error("CAUTION! YOU HAVE DISABLED THE VERIFICATION OF CRL'S ThisUpdate "
                                + "VALUE ('ru.ZalteVio.disableCRLEvidenceDate' is set 'true'). " +
                                    "IT MUST BE USE FOR TEST ONLY!");
                
            }
        }

       // The issuer search runs over a fresh list filled from additionalCerts; the same list later
       // filters the chain.
       Collection crlCerts = new ArrayList();
       crlCerts.addAll(this.additionalCerts);
            
       // Пытаемся выцепить сертификат через AKI
       byte[] asn = crl.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
       byte[] authKeyIdentifierEncoded = AttributeUtil.unwrapOctets(asn);

       // The CRL issuer is looked up only among the additional certificates, matched by the CRL's
       // issuer name and the unwrapped authority key identifier octets.
       X509Certificate signerCRL =
           new CertChainFinder(crlCerts).findSigner(
               PrincipalUtil.getIssuerX509Principal(crl), authKeyIdentifierEncoded);
                
       // Without the issuer certificate the CRL cannot be verified, so the whole build fails with
       // ecWrongCertificateChain instead of trying another URL.
       if(signerCRL == null) {
           throw new CAdESException("Can't find the signer certificate of the CRL." +
           		" CRL structure may be broken. It is necessary to build " +
               	"a full certificate chain. Add the CRL's signer certificate (root) in the certificate chain",
               CAdESException.ecWrongCertificateChain);
       }
            
       // Строим цепочку сертификатов издателя CRL.
       CertChainValidator cvCRL =
               new CertChainValidator(provider);
            
       // The issuer's chain is built from its issuer and serial number, using the same certificate
       // pool.
       cvCRL.loadChain(Utility.getIssuerSerial(signerCRL),
           crlCerts, true);
                
       Collection chainFormCRL = cvCRL.getChain();
                
       // Проверка подписи CRL.
       crl.verify(signerCRL.getPublicKey(), this.provider);
                
       JCPLogger.subTrace("Length of certificate chain from the CRL: "
               + chainFormCRL.size());
               
       // Certificates already present in additionalCerts are removed from the chain, so
       // createdCerts receives only certificates that were not supplied by the caller.
       for (Iterator iC = crlCerts.iterator(); iC.hasNext();) {
           X509Certificate C = (X509Certificate)iC.next();
                    
           if (chainFormCRL.contains(C)) {
               chainFormCRL.remove(C);
           }                
       }
                
       // A null createdCerts just skips recording the chain; the CRL is still returned.
       if (createdCerts != null) {
           createdCerts.addAll(chainFormCRL);
       } 
            
        // The CRL reaches this point only after the validity, revocation, thisUpdate, issuer and
        // signature checks; a failed signature check throws, and fetchCrlListId reports it as
        // ecInternal.
        return crl;        
    }
    
    /**
     * Получить URL для загрузки CRL из расширения CRLDistributionPoints.
     */
    private static Collection getCrlDistributionUrls(X509Certificate cert)
    {
        // Collects URIs from the CRLDistributionPoints extension in the order they appear there,
        // which is the order buildCrlListId tries them.
        JCPLogger.subTrace("Reading of CRLDP from the certificate" + 
    	    "\n\tserial number: " + cert.getSerialNumber().toString(16) +
    	    "\n\tsubject: " + cert.getSubjectDN() + 
    	    "\n\tissuer: " + cert.getIssuerDN());
        
        // An empty list is returned when the extension is absent or when parsing fails.
        Collection loadCrl = new ArrayList();
        try {
            DERObject result = AttributeUtil.findExtensionObject(cert,
                X509Extensions.CRLDistributionPoints.getId());
            if (result == null) {
                return loadCrl;
            }
            CRLDistPoint crlPoints = CRLDistPoint.getInstance(result);
            
            // A distribution point without a distributionPoint name gives a null dpName here
            // and is skipped, so the scan goes on to the remaining points.
            for (DistributionPoint dp : crlPoints.getDistributionPoints()) {
                DistributionPointName dpName = dp.getDistributionPoint();
                // Get only FullName URIs
                if (dpName != null && 0 == dpName.getType()) {                
                    GeneralNames generalNames = (GeneralNames) dpName.getName();
                    for (GeneralName generalName : generalNames.getNames()) {
                        // Only uniformResourceIdentifier general names are kept; directory names
                        // and other forms are skipped.
                        if (GeneralName.uniformResourceIdentifier == generalName.getTagNo()) {
                            loadCrl.add(DERIA5String.getInstance(generalName.getName()).getString());                
                        }
                    }
                }            
            }            
        } catch (Exception e) {
            // Errors are logged rather than thrown, and any URIs collected before the failure are
            // still returned.
            JCPLogger.error(e);      
        }
        return loadCrl;          
    }
    
}
