package ru.ZalteVio.CAdES;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;

/**
 * Types of signatures and of their timestamps, and the detection of a signer's type from its
 * attributes.
 */
public final class CAdESType {

    /** CMS signature without signed attributes (PKCS#7). */
    public static final Integer PKCS7 = Integer.valueOf(0);
    /** CAdES-BES. */
    public static final Integer CAdES_BES = Integer.valueOf(1);
    /** CAdES-X Long Type 1: signature timestamp, references, values and CAdES-C timestamp. */
    public static final Integer CAdES_X_Long_Type_1 = Integer.valueOf(5);
    /** Timestamp on the signature value (CAdES-T). */
    public static final Integer TSA_SIGNATURE_TIME_STAMP = Integer.valueOf(10);
    /** Timestamp on the complete references (CAdES-C, Type 1). */
    public static final Integer TSA_CADESC_TIME_STAMP = Integer.valueOf(11);

    /** id-aa-signingCertificateV2 (RFC 5035). */
    private static final DERObjectIdentifier SIGNING_CERTIFICATE_V2 = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.47");

    private CAdESType() {
    }

    public static String getSignatureTypeName(Integer type) {
        if (PKCS7.equals(type)) {
            return "PKCS7";
        }
        if (CAdES_BES.equals(type)) {
            return "CAdES-BES";
        }
        if (CAdES_X_Long_Type_1.equals(type)) {
            return "CAdES-X Long Type 1";
        }
        if (TSA_SIGNATURE_TIME_STAMP.equals(type)) {
            return "Signature timestamp";
        }
        if (TSA_CADESC_TIME_STAMP.equals(type)) {
            return "CAdES-C timestamp";
        }
        return "Unknown (" + type + ")";
    }

    /**
     * Type by the attributes: no signing certificate among the signed attributes (what CAdES-BES
     * adds to CMS) - PKCS7; a signature timestamp, certificate and revocation values and a CAdES-C
     * timestamp - CAdES-X Long Type 1; otherwise CAdES-BES.
     */
    public static Integer getCAdESSignatureType(SignerInformation signer) {
        AttributeTable signed = signer.getSignedAttributes();
        if (signed == null || (signed.get(SIGNING_CERTIFICATE_V2) == null
                && signed.get(PKCSObjectIdentifiers.id_aa_signingCertificate) == null
                && signed.get(PKCSObjectIdentifiers.id_aa_ets_otherSigCert) == null)) {
            return PKCS7;
        }
        AttributeTable unsigned = signer.getUnsignedAttributes();
        if (unsigned != null && unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null
                && unsigned.get(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp) != null && unsigned.get(PKCSObjectIdentifiers.id_aa_ets_certValues) != null
                && unsigned.get(PKCSObjectIdentifiers.id_aa_ets_revocationValues) != null) {
            return CAdES_X_Long_Type_1;
        }
        return CAdES_BES;
    }
}
