/*
 * Wraps one CMS SignerInformation and verifies it according to a CAdES signature type; it can also
 * extend the signature to the long form or attach counter-signatures. The constructors fix the
 * type, either as given or detected from the signer's attributes, and reject unsupported types.
 * loadCountersigners builds a tree of nested signer objects. verifyInternal rebuilds the
 * certificate source, picks a provider, builds and checks the certificate chain by a type-specific
 * path, checks the cryptographic signature and then recurses into the counter-signers. enhance and
 * addCountersigner replace the held SignerInformation with a copy that carries new unsigned
 * attributes, and the certificate and timestamp getters return null until verification has filled
 * the shared state.
 */
package ru.ZalteVio.CAdES;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.attribute.unsigned.AttributesBuilder;
import ru.ZalteVio.CAdES.certs.CertChainFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.options.SignatureOptions;
import ru.ZalteVio.CAdES.tools.AttributeUtil;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.CAdES.validation.RevocationPolicy;
import ru.ZalteVio.CAdES.verifier.RevocationValuesVerifier;
import ru.ZalteVio.CAdES.certchain.CertChainValidator;
import ru.ZalteVio.CAdES.certchain.CheckKind;
import ru.ZalteVio.CAdES.timestamp.TimeStampVerifier;
import ru.ZalteVio.JCP.Util.GetProperty;
import ru.ZalteVio.JCP.tools.JCPLogger;

public class CAdESSigner {

    /**
     * Read once when the class loads, default false. When true, a failed PKCS7 chain build or an
     * invalid BES/PKCS7 chain is only traced instead of thrown.
     */
    private static final boolean ignoreInvalidChain = GetProperty.getBooleanProperty("ru.ZalteVio.notThrowIfChainIsInvalid", false);

    /**
     * Starts as the configured default. verifyInternal may replace it with the provider that
     * matches the signer's encryption algorithm OID, and later enhance overloads and signature
     * checks then use the replaced value.
     */
    private String provider = CAdESConfig.getDefaultDigestSignatureProvider();
    private SignerInformation signerInformation = null;
    private Integer signatureType = CAdESType.CAdES_X_Long_Type_1;
    /**
     * Set only on the long-form path for types other than TSA_SIGNATURE_TIME_STAMP. While null,
     * both timestamp getters return null.
     */
    private TimeStampVerifier timeStampTokens = null;
    /**
     * Taken from the signing-certificate attribute during verification of non-PKCS7 types and
     * stays null on the PKCS7 path, where the SID is used instead.
     */
    private OtherCertID signingCertId = null;
    /**
     * Filled only on the long-form paths; the signer certificate is then looked up in this chain
     * rather than in the whole store.
     */
    private Collection certificateChain = new ArrayList();
    private CertChainValidator chainBuilder = null;
    private SignatureOptions certificateSource = null;
    /**
     * Child signers filled by loadCountersigners; the list is cleared on each reload, so repeated
     * loads do not duplicate entries.
     */
    private final Collection countersigners = new ArrayList();

    /**
     * When needGetType is true, the signatureType argument is ignored and the type is detected
     * from the SignerInformation. Any result outside CAdESSignature.supportedTypes throws
     * ecSignatureUnsupported, so no object exists for an unsupported type.
     */
    private CAdESSigner(final SignerInformation signerInformation, final Integer signatureType, boolean needGetType) throws CAdESException {

        JCPLogger.subEnter();
        JCPLogger.subTrace("Signer provider: " + this.provider + ", signature type: " + CAdESType.getSignatureTypeName(signatureType) + ", use of auto-detect: " + needGetType);

        this.signerInformation = signerInformation;
        this.signatureType = needGetType ? CAdESType.getCAdESSignatureType(signerInformation) : signatureType;
        if (!CAdESSignature.supportedTypes.contains(this.signatureType))
            throw new CAdESException("Unsupported signature type " + CAdESType.getSignatureTypeName(this.signatureType) + " for verification", CAdESException.ecSignatureUnsupported);
        JCPLogger.subExit();
    }

    protected CAdESSigner(final SignerInformation signerInformation, final Integer signatureType) throws CAdESException
    {
        this(signerInformation, signatureType, false);
    }

    /**
     * Auto-detecting form used by loadCountersigners for each nested signer.
     */
    CAdESSigner(final SignerInformation signerInformation) throws CAdESException
    {
        this(signerInformation, null, true);
    }

    public SignerInformation getSignerInfo()
    {
        return signerInformation;
    }

    public AttributeTable getSignerSignedAttributes()
    {
        return signerInformation.getSignedAttributes();
    }

    public AttributeTable getSignerUnsignedAttributes()
    {
        return signerInformation.getUnsignedAttributes();
    }

    public TimeStampToken getSignatureTimestampToken()
    {
        return (this.timeStampTokens == null) ? null : this.timeStampTokens.getSignatureTimeStamp();
    }

    public TimeStampToken getCAdESCTimestampToken()
    {
        return (this.timeStampTokens == null) ? null : this.timeStampTokens.getCadesCTimeStamp();
    }

    /**
     * Returns null until verifyInternal has created certificateSource, or if that source has no
     * certificates.
     */
    public X509Certificate[] getCAdESCertificates()
    {

        Collection certs = (this.certificateSource == null) ? null : this.certificateSource.getCertificates();

        if (certs == null)
            return null;

        return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
    }

    /**
     * PKCS7 signers are looked up by SID, others by the issuer/serial of the signing-certificate
     * attribute. A CAdESException from the lookup is logged and turned into a null result, as is a
     * call before verification.
     */
    public X509Certificate getSignerCertificate()
    {
        if (this.certificateSource == null)
            return null;

        try
        {
            return this.signatureType.equals(CAdESType.PKCS7) ?
                    new CertChainFinder(this.certificateSource.getCertificates())
                            .findBySignerId(this.signerInformation.getSID()) :
                    new CertChainFinder(this.certificateSource.getCertificates()).findByIssuerSerial(
                            this.signingCertId.getIssuerSerial());
        }
        catch (final CAdESException e)
        {
            JCPLogger.ignoredException(e);
        }
        return null;
    }

    public Integer getSignatureType()
    {
        return this.signatureType;
    }

    public CAdESSigner[] getCAdESCountersignerInfos()
    {
        return (CAdESSigner[]) this.countersigners
                .toArray(new CAdESSigner[this.countersigners.size()]);
    }

    /**
     * Only an upgrade to CAdES_X_Long_Type_1 from a different current type passes. Example:
     * current CAdES_BES with target CAdES_X_Long_Type_1 passes both checks; a current
     * X_Long_Type_1 fails the first, and any other target fails the second. The first element of
     * certificates is taken as the signing certificate, so order matters, and an empty collection
     * fails in next(). The table from AttributesBuilder replaces the signer's unsigned attributes;
     * signatureType is not reassigned here.
     */
    public void enhance(final String signatureOrEncryptionProvider, final String digestProvider, final Collection certificates, final String tspUrl, final Integer signatureType, final AttributeTable additionalAttributes) throws CAdESException
    {
        JCPLogger.subEnter();

        if (this.signatureType.equals(CAdESType.CAdES_X_Long_Type_1))
            throw new CAdESException("The signature has type CAdES_X_LONG_TYPE_1 therefore it does not need to be enhanced", CAdESException.ecUnknown);

        if (!signatureType.equals(CAdESType.CAdES_X_Long_Type_1))
            throw new CAdESException("The signature must be enhanced up to the type CAdES_X_LONG_TYPE_1 only", CAdESException.ecSignatureUnsupported);

        final HashMap materials = new HashMap();
        // The existing signature value is handed to AttributesBuilder under the key
        // "encryptedDigest".
        materials.put("encryptedDigest", this.signerInformation.getSignature());

        final X509Certificate signCert = (X509Certificate) certificates.iterator().next();

        IssuerSerial issuerSerial;
        try
        {
            issuerSerial = Utility.getIssuerSerial(signCert);
        }
        catch (final CertificateEncodingException e)
        {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        catch (final IOException e)
        {
            throw new CAdESException(e, CAdESException.ecInternal);
        }

        // The chain is built from the caller's certificates with the provider given here, not from
        // the signature's own certificate source.
        final CertChainValidator chainBuilder = new CertChainValidator(signatureOrEncryptionProvider);
        chainBuilder.loadChain(issuerSerial, certificates, true);
        final Collection chain = chainBuilder.getChain();

        final AttributesBuilder attrBuilder = new AttributesBuilder(signatureOrEncryptionProvider, digestProvider, tspUrl, chain, this.signatureType, additionalAttributes);
        final AttributeTable unsignedAttributes = attrBuilder.getAttributes(materials);

        this.signerInformation = SignerInformation.replaceUnsignedAttributes(this.signerInformation, unsignedAttributes);
        JCPLogger.subExit();
    }

    public void enhance(final String signatureProvider, final String digestProvider, final Collection certificates, final String tspUrl, final Integer signatureType) throws CAdESException
    {
        enhance(signatureProvider, digestProvider, certificates, tspUrl, signatureType, null);
    }

    public void enhance(final Collection certificates, final String tspUrl, final Integer signatureType) throws CAdESException
    {
        // Uses the current provider and a fixed digest OID string; the overload at 201 differs
        // only by passing additional attributes.
        enhance(this.provider, "1.2.643.2.2.9", certificates, tspUrl, signatureType);
    }

    public void enhance(final Collection certificates, final String tspUrl, final Integer signatureType, final AttributeTable additionalAttributes) throws CAdESException
    {
        enhance(this.provider, "1.2.643.2.2.9", certificates, tspUrl, signatureType, additionalAttributes);
    }

    /**
     * Rejects a counter-signer whose signed attributes hold a content-type attribute. Otherwise it
     * merges the new counter-signer into any existing counterSignature values and stores the
     * result back under the same OID in a new copy of the signer.
     */
    public void addCountersigner(final SignerInformation countersigner) throws CAdESException {
        JCPLogger.subEnter();

        final AttributeTable signedAttributes = countersigner.getSignedAttributes();
        if ((signedAttributes != null) && (AttributeUtil.getAttribute(signedAttributes, PKCSObjectIdentifiers.pkcs_9_at_contentType) != null ))
            throw new CAdESException("For counter signatures the signedAttributes field must not contain a content-type attribute", CAdESException.ecSignerWrongCountersignature);

        AttributeTable unsignedAttributes = this.signerInformation.getUnsignedAttributes();

        Hashtable stringToObj;
        // With no unsigned attributes, an empty table is created so the lookup below has a table
        // to search and the new attribute has a map to go into.
        if (unsignedAttributes == null) {

            stringToObj = new Hashtable();
            unsignedAttributes = new AttributeTable( stringToObj );
        }
        else
            stringToObj = unsignedAttributes.toHashtable();

        Attribute attribute = AttributeUtil.getAttribute(unsignedAttributes, PKCSObjectIdentifiers.pkcs_9_at_counterSignature);
        ASN1Set counterSignatures = null;
        if (attribute != null) {

            // A CMS Attribute encodes as SEQUENCE { type, SET of values }, so element 1 is the set
            // of existing counter-signatures.
            final DERObject attributeValue = attribute.toASN1Object();
            final ASN1Sequence seq = (ASN1Sequence) attributeValue.getDERObject();
            counterSignatures = (ASN1Set) seq.getObjectAt(1);
        }

        // counterSignatures is null when none exist yet; AttributeUtil.addCounterSignature
        // receives that null together with the new signer.
        final Attribute unsignedAttribute = new Attribute(new DERSequence(AttributeUtil.addCounterSignature(counterSignatures, countersigner)));

        // put overwrites the previous counterSignature entry, so earlier counter-signatures
        // survive only through the merged set built above.
        stringToObj.put(PKCSObjectIdentifiers.pkcs_9_at_counterSignature, unsignedAttribute);
        final AttributeTable newUnsignedAttributes = new AttributeTable(stringToObj);

        this.signerInformation = SignerInformation.replaceUnsignedAttributes(this.signerInformation, newUnsignedAttributes);

        JCPLogger.subExit();
    }

    /**
     * Must run before verification if counter-signers are to be checked, since verifyInternal
     * iterates only this list. PKCS7 signers are skipped. Each child auto-detects its own type and
     * loads its own children recursively when it reports being a counter-signature.
     */
    final void loadCountersigners() throws CAdESException
    {
        JCPLogger.subEnter();
        if (this.signatureType.equals(CAdESType.PKCS7)) {
            JCPLogger.subExit();
            return;
        }
        this.countersigners.clear();
        SignerInformationStore store = this.signerInformation.getCounterSignatures();

        if ((store == null) || (store.size() <= 0)) {
            JCPLogger.subExit();
            return;
        }
        final Collection signerInfos = store.getSigners();
        final Iterator signers = signerInfos.iterator();
        JCPLogger.subTrace("Found countersignatures: " + signerInfos.size());

        for (;signers.hasNext();) {

            final SignerInformation countersignInfo = (SignerInformation) signers.next();
            final CAdESSigner c = new CAdESSigner(countersignInfo);

            if (countersignInfo.isCounterSignature())
                c.loadCountersigners();

            this.countersigners.add(c);
        }

        JCPLogger.subExit();
    }

    /**
     * A non-null signatureType overrides the stored one. certificateSource is used only when the
     * signature already carries certificate values. When both timestamps are non-null, they supply
     * the dates for the TSA paths and the revocation check instead of those found in this signer.
     * All of these are passed on unchanged to counter-signers.
     */
    protected final void verifyInternal(final Collection externalCertificateStore, final Collection externalCRLStore, final Integer signatureType, final boolean checkCountersigners, final TimeStampToken signatureTimeStamp, final TimeStampToken cadesCTimeStamp, final SignatureOptions certificateSource) throws CAdESException {
        JCPLogger.subEnter();
        JCPLogger.subTrace("%%% Verify the signer... %%%");

        final Integer finalSignatureType = (signatureType == null) ? this.signatureType : signatureType;
        JCPLogger.trace("*** The signer's signature type: " + CAdESType.getSignatureTypeName(finalSignatureType) + " ***");
        X509Certificate signerCertificate = null;

        // Recreated on each call, so results from an earlier verification are replaced.
        this.certificateSource = new SignatureOptions(this.provider, this.signerInformation, externalCertificateStore);

        // choose the provider that fits the signature algorithm of the signer
        JCPLogger.subEnter();
        final String encryptionAlgOID = this.signerInformation.getEncryptionAlgOID();
        final String properProvider = Utility.findSignatureIdProvider( this.provider, encryptionAlgOID );
        JCPLogger.subTrace("Default signature cryptographic provider: " + this.provider);
        JCPLogger.subTrace("Current signature cryptographic provider by OID " + encryptionAlgOID + ": " + properProvider);
        // The replacement persists in the field, so later calls and enhance overloads keep using
        // the matched provider.
        if (!this.provider.equalsIgnoreCase(properProvider))
            this.provider = properProvider;
        JCPLogger.subTrace("Final signature cryptographic provider: " + this.provider);
        JCPLogger.subExit();

        // Only non-PKCS7 types carry a signing-certificate attribute. A mismatch between it and
        // the SID, or a missing SID issuer/serial, is traced but never rejected.
        if (!finalSignatureType.equals(CAdESType.PKCS7))
        {
            this.signingCertId = this.certificateSource.getSigningCertificateId();
            final SignerId signerId = this.signerInformation.getSID();

            // a mismatch between the SID and the signing-certificate attribute is only traced
            JCPLogger.subEnter();
            final X500Principal issuer = signerId.getIssuer();
            final BigInteger serialNumber = signerId.getSerialNumber();
            if ((issuer != null) && (serialNumber != null)) {

                if (this.signingCertId.getIssuerSerial() != null) {
                    try {
                        // Converts the SID issuer into the BouncyCastle principal type expected by
                        // Utility.matchesIssuerSerial; an encoding failure is only logged.
                        final X509Principal principal = new X509Principal(issuer.getEncoded());
                        if (!Utility.matchesIssuerSerial(principal, this.signingCertId.getIssuerSerial())
                                || !serialNumber.equals(this.signingCertId.getIssuerSerial().getSerial().getValue()))
                            JCPLogger.trace("ATTENTION! The SID of the signing certificate doesn't equal the certificate ID in the signing-certificate(V2) attribute.");
                    }
                    catch (final IOException e)
                    {
                        JCPLogger.error(e);
                    }
                }
            }
            else
                JCPLogger.trace("ATTENTION! The SID of the signing certificate is not found.");
            JCPLogger.subExit();
        }

        // Short forms: CAdES_BES, TSA_CADESC_TIME_STAMP and PKCS7 are checked without looking for
        // timestamps inside the signature.
        if (Arrays.asList(new Integer[] { CAdESType.CAdES_BES, CAdESType.TSA_CADESC_TIME_STAMP, CAdESType.PKCS7 }).contains(finalSignatureType)) {

            if (!finalSignatureType.equals(CAdESType.PKCS7)) {

                if (finalSignatureType.equals(CAdESType.CAdES_BES) || finalSignatureType.equals(CAdESType.TSA_CADESC_TIME_STAMP)) {

                    signerCertificate = new CertChainFinder(this.certificateSource.getCertificates()).findByIssuerSerial(this.signingCertId.getIssuerSerial());
                    this.chainBuilder = new CertChainValidator(this.certificateSource);
                    // The last argument is true only for CAdES_BES, the same value the PKCS7
                    // branch and enhance pass; TSA_CADESC_TIME_STAMP passes false.
                    this.chainBuilder.loadChain(this.signingCertId.getIssuerSerial(), this.certificateSource.getCertificates(), finalSignatureType.equals(CAdESType.CAdES_BES));

                    final Collection modesCAdESBES = Arrays.asList(new CheckKind[] { CheckKind.caDates });
                    this.chainBuilder.verify(modesCAdESBES, null);

                    if (finalSignatureType.equals(CAdESType.TSA_CADESC_TIME_STAMP)) {
                        final Collection modesCAdESCTS = Arrays.asList(CheckKind.caPKUP);
                        // For a cades-C timestamp signer, private-key usage is checked at the
                        // generation time of the signatureTimeStamp supplied by the caller, under
                        // the signer revocation policy.
                        this.chainBuilder.verifyAt(signatureTimeStamp.getTimeStampInfo().getGenTime(), modesCAdESCTS, RevocationPolicy.RP_SIGNER);
                    }
                }
            }
            else
            {
                // PKCS7 has no signing-certificate attribute, so the certificate is found by SID
                // and its issuer/serial is derived from the certificate itself to seed the chain.
                signerCertificate = new CertChainFinder(this.certificateSource.getCertificates()).findBySignerId(this.signerInformation.getSID());
                IssuerSerial issuerSerial;
                try
                {
                    issuerSerial = Utility.getIssuerSerial(signerCertificate);
                }
                catch (final CertificateEncodingException e)
                {
                    throw new CAdESException(e, CAdESException.ecInternal);
                }
                catch (final IOException e)
                {
                    throw new CAdESException(e, CAdESException.ecInternal);
                }

                this.chainBuilder = new CertChainValidator(this.certificateSource);
                try {
                    this.chainBuilder.loadChain(issuerSerial, this.certificateSource.getCertificates(), true);
                }
                catch (final CAdESException e)
                {
                    JCPLogger.trace("Building of the signer's certificate chain failed (PKCS7).");
                    if (!ignoreInvalidChain)
                        throw e;
                    else
                        JCPLogger.trace("ATTENTION! Exception about invalid certificate chain is disabled (PKCS7)." );
                }
            }

            // Only BES and PKCS7 run this overall chain check; the last argument is true exactly
            // when no external CRL store was given. TSA_CADESC_TIME_STAMP relies on the verify
            // calls above.
            if (finalSignatureType.equals(CAdESType.CAdES_BES) || finalSignatureType.equals(CAdESType.PKCS7)) {

                final boolean isChainValid = this.chainBuilder.isChainValid(externalCRLStore, null, true, (externalCRLStore == null));
                if ( isChainValid )
                    JCPLogger.trace("Signer certificate chain is valid.");
                else {

                    JCPLogger.trace("Signer certificate chain is invalid.");
                    if (!ignoreInvalidChain)
                        throw new CAdESException(CAdESException.ecWrongCertificateChain);
                    else
                        JCPLogger.trace("ATTENTION! Exception about invalid certificate chain is disabled." );
                }
            }
        }
        else
        {
            // Long forms: if the signature already holds certificate values, the caller's source
            // is imported into the new one; otherwise the values are loaded from the signature.
            if (!this.certificateSource.hasCertificateValues())
                this.certificateSource.loadCertificateValues();
            else
                this.certificateSource.importFrom(certificateSource);

            this.chainBuilder = new CertChainValidator(this.certificateSource);

            // For signature types other than the signature-timestamp type, the embedded timestamps
            // are found and verified first. The chain is then built and its dates and statuses
            // checked at the cades-C timestamp's generation time under the signer revocation
            // policy.
            if (!finalSignatureType.equals(CAdESType.TSA_SIGNATURE_TIME_STAMP)) {
                TimeStampToken cadestTs;

                JCPLogger.subTrace("%%% Decode and verify signature timestamps... %%%");
                this.timeStampTokens = new TimeStampVerifier(this.provider, this.signerInformation, this.certificateSource);

                this.timeStampTokens.findValidTimeStamps(this.certificateSource.getCertificates(), externalCRLStore);
                cadestTs = this.timeStampTokens.getCadesCTimeStamp();

                JCPLogger.subTrace("%%% Signature timestamps are decoded and verified. Build the signer's certificate chain (cades-C-timestamp generation time: " + cadestTs.getTimeStampInfo().getGenTime() + ")... %%%");
                this.chainBuilder.setCheckDate(cadestTs.getTimeStampInfo().getGenTime());
                // The last argument is false on both long-form paths.
                this.chainBuilder.loadChain(this.signingCertId.getIssuerSerial(), this.certificateSource.getCertificates(), false);
                this.certificateChain = this.chainBuilder.getChain();
                JCPLogger.subTrace("%%% Signer certificate chain is built. Verify dates and statuses of the signer's certificate chain (cades-C-timestamp generation time: " + cadestTs.getTimeStampInfo().getGenTime() + ")... %%%");

                final Collection modesCAdEST = Arrays.asList(CheckKind.caDates, CheckKind.caStatus);
                this.chainBuilder.verify(modesCAdEST, RevocationPolicy.RP_SIGNER);
                JCPLogger.subTrace("%%% Dates and statuses of the signer's certificate chain are verified %%%");
            }
            else
            {
                // For a signature-timestamp signer, the check date is the generation time of the
                // caller's signatureTimeStamp. Dates and statuses are checked with no revocation
                // policy, then private-key usage is checked under the signer policy.
                JCPLogger.subTrace("%%% Build certificate chain of signature-timestamp (generation time: " + signatureTimeStamp.getTimeStampInfo().getGenTime() + ")... %%%");
                this.chainBuilder.setCheckDate(signatureTimeStamp.getTimeStampInfo().getGenTime());
                this.chainBuilder.loadChain(this.signingCertId.getIssuerSerial(), this.certificateSource.getCertificates(), false);
                this.certificateChain = this.chainBuilder.getChain();
                JCPLogger.subTrace("%%% Certificate chain of Signature-timestamp is built. Verify dates, statuses and PKUP of the chain (generation time: " + signatureTimeStamp.getTimeStampInfo().getGenTime() + ")... %%%");

                final Collection modesCAdEST = Arrays.asList(CheckKind.caDates, CheckKind.caStatus);
                this.chainBuilder.verify(modesCAdEST, null);

                final Collection modesTsCAdES = Arrays.asList(CheckKind.caPKUP);
                this.chainBuilder.verify(modesTsCAdES, RevocationPolicy.RP_SIGNER);
                JCPLogger.subTrace("%%% Dates, statuses and PKUP of the certificate chain of signature-timestamp are verified %%%");
            }

            // If either caller timestamp is missing, the pair found by TimeStampVerifier is used;
            // only when both are supplied are the caller's own timestamps used.
            if ((signatureTimeStamp == null) || (cadesCTimeStamp == null)) {

                JCPLogger.subTrace("%%% Verify revocation values (use of dates: " + this.timeStampTokens.getSignatureTimeStamp().getTimeStampInfo().getGenTime() + " and " + this.timeStampTokens.getCadesCTimeStamp().getTimeStampInfo().getGenTime() + ")... %%%");
                verifyRevocationValues(this.timeStampTokens.getSignatureTimeStamp(), this.timeStampTokens.getCadesCTimeStamp());
            }
            else
            {
                JCPLogger.subTrace("%%% Verify revocation values (use of dates: " + signatureTimeStamp.getTimeStampInfo().getGenTime() + " and " + cadesCTimeStamp.getTimeStampInfo().getGenTime() + ")... %%%");
                verifyRevocationValues(signatureTimeStamp, cadesCTimeStamp);
            }

            JCPLogger.subTrace("%%% Revocation values are verified. Looking for signer certificate %%%");
            // Searches the freshly built chain rather than the whole store.
            signerCertificate = new CertChainFinder(this.certificateChain).findByIssuerSerial(this.signingCertId.getIssuerSerial());
        }
        // Every path ends here, and a signer certificate not found in any branch is reported as
        // ecSignerCertificateIsNull.
        if ( signerCertificate == null )
            throw new CAdESException("The signer certificate to verify the signature is not found", CAdESException.ecSignerCertificateIsNull);

        final boolean signatureVerified;
        try
        {
            // Any exception from the signature check is wrapped as ecSignatureInvalid, the same
            // code used for a false result, so callers cannot tell the two apart by code.
            signatureVerified = this.signerInformation
                    .verify(signerCertificate.getPublicKey(), this.provider);
        }
        catch (final Exception e)
        {
            throw new CAdESException(e, CAdESException.ecSignatureInvalid);
        }

        if (!signatureVerified)
            throw new CAdESException("Signature with type "
                    + CAdESType.getSignatureTypeName(finalSignatureType)
                    + " is invalid", CAdESException.ecSignatureInvalid);

        JCPLogger.trace("Signature with type "
                + CAdESType.getSignatureTypeName(finalSignatureType)
                + " is verified by the certificate"
                + "\n\tserial number: "
                + signerCertificate.getSerialNumber().toString(16)
                + "\n\tsubject: " + signerCertificate.getSubjectDN()
                + "\n\tsignature provider: " + this.provider);

        // Counter-signers are checked only for non-PKCS7 types and when requested. Each child gets
        // the explicit type override if one was given, otherwise its own type, and recurses only
        // if it has children of its own. Each child also receives a null certificateSource.
        if (!finalSignatureType.equals(CAdESType.PKCS7)) {
            if (checkCountersigners) {
                JCPLogger.subTrace("Verify counter-signers (total: " + this.countersigners.size() + ")...");

                for (final Iterator i = this.countersigners.iterator(); i.hasNext();) {

                    final CAdESSigner c = (CAdESSigner) i.next();
                    c.verifyInternal(externalCertificateStore, externalCRLStore,
                            signatureType != null ? signatureType : c.getSignatureType(),
                            c.getCAdESCountersignerInfos().length != 0,
                            signatureTimeStamp,
                            cadesCTimeStamp,
                            null);
                }

                JCPLogger.subTrace("Counter-signers are verified.");
            }
        }

        JCPLogger.subTrace("%%% Signer is verified %%%");
        JCPLogger.subExit();
    }

    /**
     * Public entry point: with no caller timestamps or certificate source, long-form dates come
     * from timestamps found in the signature itself.
     */
    public void verify(final Collection externalCertificateStore, final Collection externalCRLStore, final Integer signatureType, final boolean checkCountersigners) throws CAdESException {
        this.verifyInternal(externalCertificateStore, externalCRLStore, signatureType, checkCountersigners, null, null, null);
    }

    /**
     * Depends on chainBuilder and certificateSource set earlier in verifyInternal, so it only
     * makes sense after the chain has been built there.
     */
    private void verifyRevocationValues(final TimeStampToken sigTst, final TimeStampToken certTst) throws CAdESException
    {
        JCPLogger.subEnter();

        new RevocationValuesVerifier(this.provider, this.certificateSource, this.chainBuilder).verify(sigTst, certTst);

        JCPLogger.subExit();
    }
}
