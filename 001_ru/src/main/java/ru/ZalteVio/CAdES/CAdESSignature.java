/*
 * Builds a CMS SignedData with GOST signers, or parses an encoded one and wraps each of its
 * signers in a CAdESSigner for verification. For signing, addSigner queues each signer and sign
 * digests the data once, makes one SignerInfo per queued signer, and assembles the signature. sign
 * then enhances the CAdES-X Long Type 1 signers through CAdESSigner.enhance, replaces them, clears
 * the queue and reloads the signers. The verify and addTimeStamps methods hand every loaded signer
 * the caller's certificates together with those the signature carries. The signedData and
 * cadesSigners fields are shared state that loadSigners keeps in step.
 */
package ru.ZalteVio.CAdES;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.options.SignatureOptions;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * A CMS signature with CAdES signers. Made for signing (signers are added, then sign) or from an
 * encoded signature for verification.
 * <p>
 * Signing makes GOST R 34.10-2001 signers with the signed attributes content-type, signing-time,
 * message-digest and signing-certificate-v2 (CAdES-BES); a CAdES-X Long Type 1 signer is then
 * enhanced with timestamps and revocation values from the online services.
 */
public class CAdESSignature {

    /** Signer types that can be verified. */
    public static final Collection supportedTypes = Collections.unmodifiableList(Arrays.asList(new Integer[] {
        CAdESType.PKCS7, CAdESType.CAdES_BES, CAdESType.CAdES_X_Long_Type_1,
        CAdESType.TSA_SIGNATURE_TIME_STAMP, CAdESType.TSA_CADESC_TIME_STAMP}));

    /** GOST R 34.11-94 */
    private static final String DIGEST_OID = "1.2.643.2.2.9";
    /** GOST R 34.10-2001 */
    private static final String KEY_OID = "1.2.643.2.2.19";
    /**
     * JCA signature name; its provider is looked up by KEY_OID, not by this name.
     */
    private static final String SIGNATURE_ALGORITHM = "GOST3411withGOST3410EL";
    /** id-aa-signingCertificateV2 (RFC 5035). */
    private static final DERObjectIdentifier SIGNING_CERTIFICATE_V2 =
        new DERObjectIdentifier("1.2.840.113549.1.9.16.2.47");

    /**
     * In verification mode this is true whenever signed data was passed in.
     */
    private final boolean detached;
    /**
     * Null means each signer's type is detected from its attributes; it is always null in signing
     * mode.
     */
    private final Integer type;
    /**
     * Each entry is Object[] {key, chain copy, type, tsaUrl}, and sign reads them by these indices
     * 0 to 3.
     */
    private final List pendingSigners = new ArrayList();
    private final List cadesSigners = new ArrayList();
    /**
     * Stays null in signing mode until sign succeeds.
     */
    private CMSSignedData signedData;

    /** Signing: detached leaves the data out of the signature. */
    public CAdESSignature(boolean detached) {
        this.detached = detached;
        this.type = null;
    }

    /**
     * Verification.
     * @param signature the encoded signature
     * @param data the signed data of a detached signature, else null
     * @param type the signers' type, null to detect it for each signer
     * @throws CAdESException if the signature cannot be read.
     */
    public CAdESSignature(byte[] signature, byte[] data, Integer type) throws CAdESException {
        this.detached = data != null;
        this.type = type;
        try {
            // With data, it is attached to the detached signature so that digests can be checked
            // against it.
            signedData = data == null ? new CMSSignedData(signature)
                : new CMSSignedData(new CMSProcessableByteArray(data), signature);
        } catch (Exception e) {
            // Any parse failure is reported under one code, with the cause kept.
            throw new CAdESException(e, CAdESException.ecSignatureSignedDataIsNull);
        }
        loadSigners();
    }

    /**
     * Clears first, so calling this again after sign replaces the list rather than appending to
     * it; countersigners are loaded here so that verify reaches them.
     */
    private void loadSigners() throws CAdESException {
        cadesSigners.clear();
        for (Iterator i = signedData.getSignerInfos().getSigners().iterator(); i.hasNext(); ) {
            SignerInformation info = (SignerInformation) i.next();
            CAdESSigner signer = type == null ? new CAdESSigner(info) : new CAdESSigner(info, type);
            signer.loadCountersigners();
            cadesSigners.add(signer);
        }
    }

    /**
     * Returns a new array, so changing it leaves the signer list untouched.
     */
    public CAdESSigner[] getCAdESSignerInfos() {
        return (CAdESSigner[]) cadesSigners.toArray(new CAdESSigner[cadesSigners.size()]);
    }

    public CAdESSigner getCAdESSignerInfo(int index) {
        return (CAdESSigner) cadesSigners.get(index);
    }

    /** Certificates carried by the signature. */
    public Collection getCertificates() throws CAdESException {
        // In signing mode before sign, there is nothing to read yet.
        if (signedData == null) {
            return new ArrayList();
        }
        try {
            // A null selector makes the CertStore return every certificate it holds.
            CertStore store = signedData.getCertificatesAndCRLs("Collection", "BC");
            return new ArrayList(store.getCertificates(null));
        } catch (Exception e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
    }

    /**
     * The result starts from the carried certificates and is handed to Utility.addMissingElements
     * with the caller's ones; with null, only the carried ones are returned.
     */
    private Collection withOwnCertificates(Collection certificates) throws CAdESException {
        Collection all = getCertificates();
        if (certificates != null) {
            Utility.addMissingElements(certificates, all);
        }
        return all;
    }

    /** Verifies every signer (and countersigner) with the given and the carried certificates. */
    public void verify(Collection certificates) throws CAdESException {
        verify(certificates, null);
    }

    public void verify(Collection certificates, Collection crls) throws CAdESException {
        // A signature with no signers is refused, not passed as verified.
        if (cadesSigners.isEmpty()) {
            throw new CAdESException(CAdESException.ecSignatureSignerIsNull);
        }
        Collection all = withOwnCertificates(certificates);
        for (Iterator i = cadesSigners.iterator(); i.hasNext(); ) {
            CAdESSigner signer = (CAdESSigner) i.next();
            // Every signer gets the same merged collection and the signature's type, where null
            // asks for detection.
            signer.verify(all, crls, type, true);
        }
    }

    /**
     * Verifies every signer with the timestamps given instead of its own ones.
     * @param sigID options of the signer the timestamps belong to, may be null
     */
    public void addTimeStamps(Collection certs, Collection crls, TimeStampToken sigTST, TimeStampToken archTST,
                              SignatureOptions sigID) throws CAdESException {
        Collection all = withOwnCertificates(certs);
        for (Iterator i = cadesSigners.iterator(); i.hasNext(); ) {
            CAdESSigner signer = (CAdESSigner) i.next();
            // Unlike verify, this has no empty check, so with no signers it does nothing.
            signer.verifyInternal(all, crls, type, true, sigTST, archTST, sigID);
        }
    }

    /**
     * Adds a signer.
     * @param chain the signer's certificate first, then its chain
     * @param signatureType CAdESType.CAdES_BES or CAdESType.CAdES_X_Long_Type_1
     * @param tsaUrl timestamp authority (CAdES-X Long Type 1 only)
     */
    public void addSigner(PrivateKey key, Collection chain, Integer signatureType, String tsaUrl) throws CAdESException {
        // sign takes the first element as the signer's certificate, so an empty chain cannot be
        // signed.
        if (chain == null || chain.isEmpty()) {
            throw new CAdESException(CAdESException.ecCertificateChainIsNull);
        }
        // Other types are refused here, before any key is used.
        if (!CAdESType.CAdES_BES.equals(signatureType) && !CAdESType.CAdES_X_Long_Type_1.equals(signatureType)) {
            throw new CAdESException("Unsupported signature type " + CAdESType.getSignatureTypeName(signatureType)
                + " for signing", CAdESException.ecSignatureUnsupported);
        }
        // The chain is copied into a List because sign casts it and indexes it, and a later change
        // to the caller's collection then has no effect.
        pendingSigners.add(new Object[] {key, new ArrayList(chain), signatureType, tsaUrl});
    }

    /**
     * Signs the data with the added signers.
     * @return the encoded signature
     * @throws CAdESException if a signer cannot sign or be enhanced.
     */
    public byte[] sign(byte[] data) throws CAdESException {
        if (pendingSigners.isEmpty()) {
            throw new CAdESException(CAdESException.ecSignatureSignerIsNull);
        }
        String provider = CAdESConfig.getDefaultDigestSignatureProvider();
        List signatures = new ArrayList();
        try {
            ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            ASN1EncodableVector certificates = new ASN1EncodableVector();
            // Removes duplicate certificates by equals across chains; for example, two signers
            // under one CA put that CA into the set once.
            List seen = new ArrayList();
            AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(new DERObjectIdentifier(DIGEST_OID), DERNull.INSTANCE);
            // One digest serves every signer, because all of them use the same digest algorithm.
            byte[] messageDigest = MessageDigest.getInstance(DIGEST_OID, Utility.findDigestProvider(provider, DIGEST_OID))
                .digest(data);
            for (Iterator i = pendingSigners.iterator(); i.hasNext(); ) {
                Object[] s = (Object[]) i.next();
                List chain = (List) s[1];
                X509Certificate cert = (X509Certificate) chain.get(0);
                for (Iterator c = chain.iterator(); c.hasNext(); ) {
                    X509Certificate each = (X509Certificate) c.next();
                    if (!seen.contains(each)) {
                        seen.add(each);
                        certificates.add(ASN1Object.fromByteArray(each.getEncoded()));
                    }
                }
                SignerInfo signerInfo = signerInfo((PrivateKey) s[0], cert, messageDigest, digestAlg, provider);
                // Signature values are stored in queue order so that signers can later be matched
                // back to their queue entries; the DER set may reorder the SignerInfos.
                signatures.add(signerInfo.getEncryptedDigest().getOctets());
                signerInfos.add(signerInfo);
            }
            // When detached, eContent is left absent and only the digest binds the data.
            ContentInfo content = new ContentInfo(CMSObjectIdentifiers.data,
                detached ? null : new DEROctetString(data));
            SignedData sd = new SignedData(new DERSet(digestAlg), content, new DERSet(certificates), null,
                new DERSet(signerInfos));
            signedData = new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, sd));
        } catch (CAdESException e) {
            throw e;
        } catch (Exception e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }

        // enhancement of the CAdES-X Long Type 1 signers
        List infos = new ArrayList(signedData.getSignerInfos().getSigners());
        boolean enhanced = false;
        for (int i = 0; i < infos.size(); i++) {
            int j = 0;
            // Looks for the queue entry whose signature value equals this signer's. For a queue
            // [A, B] that the set stores as [B, A], i=0 gives j=1.
            while (!Arrays.equals((byte[]) signatures.get(j), ((SignerInformation) infos.get(i)).getSignature())) {
                j++;
            }
            Object[] s = (Object[]) pendingSigners.get(j);
            if (CAdESType.CAdES_X_Long_Type_1.equals(s[2])) {
                // A freshly made signer has only signed attributes, so it is wrapped as CAdES-BES
                // and then raised with its own chain and TSA.
                CAdESSigner signer = new CAdESSigner((SignerInformation) infos.get(i), CAdESType.CAdES_BES);
                signer.enhance((List) s[1], (String) s[3], CAdESType.CAdES_X_Long_Type_1);
                infos.set(i, signer.getSignerInfo());
                enhanced = true;
            }
        }
        // The signers are replaced only when at least one was enhanced, which spares a re-encode
        // for pure CAdES-BES.
        if (enhanced) {
            signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(infos));
        }
        // The queue is cleared so that a later sign does not sign again with the same keys, and
        // the signer list is reloaded from the new signature.
        pendingSigners.clear();
        loadSigners();
        try {
            return signedData.getEncoded();
        } catch (java.io.IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
    }

    /**
     * Builds the four signed attributes, signs their DER encoding with the key, and wraps the
     * result in a SignerInfo.
     */
    private static SignerInfo signerInfo(PrivateKey key, X509Certificate cert, byte[] messageDigest,
                                         AlgorithmIdentifier digestAlg, String provider) throws Exception {
        IssuerSerial issuerSerial = Utility.getIssuerSerial(cert);
        // The certificate hash uses the same GOST digest that the hashAlgorithm field of the
        // ESSCertIDv2 declares.
        byte[] certHash = MessageDigest.getInstance(DIGEST_OID, Utility.findDigestProvider(provider, DIGEST_OID))
            .digest(cert.getEncoded());
        // SigningCertificateV2 { certs SEQUENCE OF ESSCertIDv2 { hashAlgorithm, certHash, issuerSerial } }
        ASN1EncodableVector id = new ASN1EncodableVector();
        id.add(digestAlg);
        id.add(new DEROctetString(certHash));
        id.add(issuerSerial);
        DERSequence essCertId = new DERSequence(id);
        // The outer SEQUENCE is the certs list, holding one ESSCertIDv2 for the signer's own
        // certificate.
        DERSequence signingCertificate = new DERSequence(new DERSequence(essCertId));

        // Keyed by OID, so each attribute appears once; the DER set below fixes their encoded
        // order.
        Hashtable attrs = new Hashtable();
        attrs.put(PKCSObjectIdentifiers.pkcs_9_at_contentType,
            new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(CMSObjectIdentifiers.data)));
        attrs.put(PKCSObjectIdentifiers.pkcs_9_at_signingTime,
            new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(new DERUTCTime(new Date()))));
        attrs.put(PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
            new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(messageDigest))));
        attrs.put(SIGNING_CERTIFICATE_V2, new Attribute(SIGNING_CERTIFICATE_V2, new DERSet(signingCertificate)));
        // The same DER SET is both signed and embedded, so a verifier that re-encodes the signed
        // attributes gets identical bytes.
        DERSet signedAttributes = new DERSet(new AttributeTable(attrs).toASN1EncodableVector());

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM,
            Utility.findSignatureIdProvider(provider, KEY_OID));
        signature.initSign(key);
        signature.update(signedAttributes.getDEREncoded());
        byte[] value = signature.sign();

        // The serial number is logged in hexadecimal.
        JCPLogger.subTrace("Signer added: sn " + cert.getSerialNumber().toString(16) + ", subject " + cert.getSubjectDN());
        // The signer is identified by issuer and serial number, the signature algorithm is KEY_OID
        // with NULL parameters, and there are no unsigned attributes until enhancement.
        return new SignerInfo(
            new SignerIdentifier(new IssuerAndSerialNumber(X509Name.getInstance(
                ASN1Object.fromByteArray(cert.getIssuerX500Principal().getEncoded())), cert.getSerialNumber())),
            digestAlg, signedAttributes,
            new AlgorithmIdentifier(new DERObjectIdentifier(KEY_OID), DERNull.INSTANCE),
            new DEROctetString(value), null);
    }
}
