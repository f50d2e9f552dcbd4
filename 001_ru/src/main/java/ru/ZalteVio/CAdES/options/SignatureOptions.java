/*
 * Gives the verification of one signer its provider, its CMS attributes and a growing list of
 * known certificates. The constructor copies the given certificates, and loadCertificateValues and
 * importFrom add more, skipping any already present. getCertificates returns the live list, so
 * callers also see later additions. Signed attributes yield the signing certificate identifier,
 * while unsigned ones yield certificate values, revocation values and revocation references. Each
 * lookup treats a missing attribute table like a missing attribute.
 */
package ru.ZalteVio.CAdES.options;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.OtherSigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cms.SignerInformation;

import ru.ZalteVio.CAdES.exception.CAdESException;

/**
 * What the verification of one signer works with: the provider, the certificates known (given
 * ones plus the certificate-values attribute), the signing certificate identifier and the
 * complete revocation references of the signer's attributes.
 */
public class SignatureOptions {

    /** id-aa-signingCertificateV2 (RFC 5035). */
    private static final DERObjectIdentifier SIGNING_CERTIFICATE_V2 =
        new DERObjectIdentifier("1.2.840.113549.1.9.16.2.47");

    private final String provider;
    private final SignerInformation signer;
    /**
     * This object owns the list and hands it out as is, and only the add paths here skip
     * duplicates, by equals.
     */
    private final Collection certificates = new ArrayList();

    public SignatureOptions(String provider, SignerInformation signer, Collection certificates) {
        this.provider = provider;
        this.signer = signer;
        if (certificates != null) {
            this.certificates.addAll(certificates);
        }
    }

    public String getProvider() {
        return provider;
    }

    public Collection getCertificates() {
        return certificates;
    }

    private Attribute signed(DERObjectIdentifier oid) {
        AttributeTable t = signer.getSignedAttributes();
        // A signer without signed attributes has a null table, and that case yields null like an
        // absent attribute.
        return t == null ? null : t.get(oid);
    }

    private Attribute unsigned(DERObjectIdentifier oid) {
        AttributeTable t = signer.getUnsignedAttributes();
        return t == null ? null : t.get(oid);
    }

    /**
     * Only the first value of the attribute's value set is read, and at least one value is
     * expected.
     */
    private static DEREncodable firstValue(Attribute a) {
        return a.getAttrValues().getObjectAt(0);
    }

    /**
     * Signing certificate identifier of the signed attributes (signing-certificate-v2,
     * signing-certificate or other-signing-certificate).
     * @throws CAdESException if there is none.
     */
    public OtherCertID getSigningCertificateId() throws CAdESException {
        // The three attribute kinds are tried in this order (v2, then v1, then
        // other-signing-certificate), and the first one present wins.
        Attribute a = signed(SIGNING_CERTIFICATE_V2);
        if (a != null) {
            // SigningCertificateV2 ::= SEQUENCE { certs SEQUENCE OF ESSCertIDv2, policies OPTIONAL }
            ASN1Sequence certs = ASN1Sequence.getInstance(ASN1Sequence.getInstance(firstValue(a)).getObjectAt(0));
            // Only the first ESSCertIDv2 of the certs sequence is used.
            ASN1Sequence id = ASN1Sequence.getInstance(certs.getObjectAt(0));
            int i = 0;
            // In ESSCertIDv2 the hash algorithm is optional and defaults to SHA-256, so a leading
            // SEQUENCE means it is present. For {alg, hash}, i ends at 2 and there is no
            // issuerSerial; for {hash, issuerSerial}, the hash is at 0 and issuerSerial is at 1.
            AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
            if (id.getObjectAt(0) instanceof ASN1Sequence) {
                hashAlg = AlgorithmIdentifier.getInstance(id.getObjectAt(i++));
            }
            byte[] hash = ASN1OctetString.getInstance(id.getObjectAt(i++)).getOctets();
            IssuerSerial issuerSerial = i < id.size() ? IssuerSerial.getInstance(id.getObjectAt(i)) : null;
            return new OtherCertID(hashAlg, hash, issuerSerial);
        }
        a = signed(PKCSObjectIdentifiers.id_aa_signingCertificate);
        if (a != null) {
            // ESSCertID of version 1 has no algorithm field because its hash is SHA-1, so that
            // identifier is filled in here.
            ESSCertID id = SigningCertificate.getInstance(firstValue(a)).getCerts()[0];
            return new OtherCertID(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1), id.getCertHash(),
                id.getIssuerSerial());
        }
        a = signed(PKCSObjectIdentifiers.id_aa_ets_otherSigCert);
        if (a != null) {
            // An OtherCertID is returned as encoded, with its own hash algorithm.
            return OtherSigningCertificate.getInstance(firstValue(a)).getCerts()[0];
        }
        throw new CAdESException(CAdESException.ecParserSigningCertificateIsNull);
    }

    /** Same as getSigningCertificateId. */
    public OtherCertID getOtherCertID() throws CAdESException {
        return getSigningCertificateId();
    }

    /** Whether the signer carries the certificate-values attribute. */
    public boolean hasCertificateValues() {
        return unsigned(PKCSObjectIdentifiers.id_aa_ets_certValues) != null;
    }

    /**
     * Adds the certificates of the certificate-values attribute.
     * @throws CAdESException if the attribute is absent or a certificate cannot be read.
     */
    public void loadCertificateValues() throws CAdESException {
        Attribute a = unsigned(PKCSObjectIdentifiers.id_aa_ets_certValues);
        if (a == null) {
            throw new CAdESException("The certificate-values attribute is absent", CAdESException.ecParserWrongCertRef);
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The value is a sequence of certificates, and each one is re-encoded and parsed by
            // the JCA X.509 factory. The list then holds X509Certificate objects that compare with
            // the given ones.
            for (Enumeration e = ASN1Sequence.getInstance(firstValue(a)).getObjects(); e.hasMoreElements(); ) {
                byte[] der = ((DEREncodable) e.nextElement()).getDERObject().getEncoded();
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
                // X509Certificate equality compares encodings, so a certificate already given is
                // not added a second time.
                if (!certificates.contains(cert)) {
                    certificates.add(cert);
                }
            }
        } catch (Exception e) {
            // Any failure, including a wrong element type, becomes ecParserWrongCertRef, and
            // certificates parsed before it stay added.
            throw new CAdESException(e, CAdESException.ecParserWrongCertRef);
        }
    }

    /** Adds the certificates of other options (null: nothing). */
    public void importFrom(SignatureOptions other) {
        if (other == null) {
            return;
        }
        // The other options' list is only read, and the same equals check skips certificates
        // already here.
        for (Object cert : other.getCertificates()) {
            if (!certificates.contains(cert)) {
                certificates.add(cert);
            }
        }
    }

    /** The revocation-values attribute, or null. */
    public RevocationValues getRevocationValues() {
        Attribute a = unsigned(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
        return a == null ? null : RevocationValues.getInstance(firstValue(a));
    }

    /** The references of the complete-revocation-references attribute (none: empty). */
    public Collection getCrlOcspRefs() {
        Attribute a = unsigned(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
        if (a == null) {
            // The shared immutable empty list is returned, so callers must not add to the result.
            return Collections.EMPTY_LIST;
        }
        // Arrays.asList gives a fixed-size view of the reference array.
        return Arrays.asList(CompleteRevocationRefs.getInstance(firstValue(a)).getCrlOcspRefs());
    }
}
