package ru.ZalteVio.CAdES.tools;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cms.SignerInformation;

/**
 * Helpers for signer attributes and certificate extensions.
 */
public final class AttributeUtil {

    private AttributeUtil() {
    }

    /** The first attribute with the type, or null (also for a null table). */
    public static Attribute getAttribute(AttributeTable table, DERObjectIdentifier oid) {
        return table == null ? null : table.get(oid);
    }

    private static List values(AttributeTable table, DERObjectIdentifier oid) {
        List result = new ArrayList();
        if (table == null) {
            return result;
        }
        ASN1EncodableVector all = table.getAll(oid);
        for (int i = 0; i < all.size(); i++) {
            for (Enumeration e = ((Attribute) all.get(i)).getAttrValues().getObjects(); e.hasMoreElements(); ) {
                result.add(e.nextElement());
            }
        }
        return result;
    }

    /** Number of values of all attributes with the type. */
    public static int countAttributes(AttributeTable table, DERObjectIdentifier oid) {
        return values(table, oid).size();
    }

    /** The index-th value (over all attributes with the type) as a sequence. */
    public static ASN1Sequence getAttributeSequence(AttributeTable table, DERObjectIdentifier oid, int index) {
        return ASN1Sequence.getInstance(values(table, oid).get(index));
    }

    /**
     * Contents of a counter-signature attribute: its type and the set of the present
     * counter-signatures plus the new one.
     */
    public static ASN1EncodableVector addCounterSignature(ASN1Set present, SignerInformation countersigner) {
        ASN1EncodableVector set = new ASN1EncodableVector();
        if (present != null) {
            for (Enumeration e = present.getObjects(); e.hasMoreElements(); ) {
                set.add((org.bouncycastle.asn1.DEREncodable) e.nextElement());
            }
        }
        set.add(countersigner.toASN1Structure());
        ASN1EncodableVector attribute = new ASN1EncodableVector();
        attribute.add(PKCSObjectIdentifiers.pkcs_9_at_counterSignature);
        attribute.add(new DERSet(set));
        return attribute;
    }

    /** Contents of an OCTET STRING encoding (as getExtensionValue returns it), or null. */
    public static byte[] unwrapOctets(byte[] encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            return ((ASN1OctetString) ASN1Object.fromByteArray(encoded)).getOctets();
        } catch (IOException | ClassCastException e) {
            return null;
        }
    }

    /** The extension value of a certificate or CRL, decoded, or null if it has none. */
    public static DERObject getExtensionValue(java.security.cert.X509Extension owner, String oid) throws IOException {
        byte[] value = unwrapOctets(owner.getExtensionValue(oid));
        return value == null ? null : ASN1Object.fromByteArray(value);
    }

    /** Same as getExtensionValue, for a certificate. */
    public static DERObject findExtensionObject(X509Certificate cert, String oid) throws IOException {
        return getExtensionValue(cert, oid);
    }

    /** Key identifier of an authority key identifier extension value (OCTET STRING wrapped), or null. */
    public static byte[] extractKeyIdentifier(byte[] extensionValue) {
        byte[] value = unwrapOctets(extensionValue);
        if (value == null) {
            // the value may come unwrapped already
            value = extensionValue;
        }
        try {
            return AuthorityKeyIdentifier.getInstance(ASN1Object.fromByteArray(value)).getKeyIdentifier();
        } catch (Exception e) {
            return null;
        }
    }

    private static List accessUrls(X509Certificate cert, DERObjectIdentifier method) {
        List urls = new ArrayList();
        try {
            DERObject aia = getExtensionValue(cert, X509Extension.authorityInfoAccess.getId());
            if (aia == null) {
                return urls;
            }
            AccessDescription[] descriptions = AuthorityInformationAccess.getInstance(aia).getAccessDescriptions();
            for (AccessDescription d : descriptions) {
                GeneralName location = d.getAccessLocation();
                if (d.getAccessMethod().equals(method)
                        && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    urls.add(location.getName().toString());
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            ru.ZalteVio.JCP.tools.JCPLogger.ignoredException(e);
        }
        return urls;
    }

    /** OCSP service addresses of the certificate's authority information access. */
    public static Collection getOcspUrls(X509Certificate cert) {
        return accessUrls(cert, AccessDescription.id_ad_ocsp);
    }

    /** Address of the issuer's certificate (caIssuers), or null. */
    public static String getIssuerCertUrl(X509Certificate cert) {
        List urls = accessUrls(cert, AccessDescription.id_ad_caIssuers);
        return urls.isEmpty() ? null : (String) urls.get(0);
    }
}
