package ru.ZalteVio.CAdES.attribute.unsigned;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.attribute.CadesTAttributeTableGenerator;
import ru.ZalteVio.CAdES.evidence.RevocationValuesCollector;
import ru.ZalteVio.CAdES.exception.CAdESException;

/**
 * Builds the unsigned attributes that enhance a signer to CAdES-X Long Type 1: signature
 * timestamp, complete certificate and revocation references, certificate and revocation values
 * and the CAdES-C timestamp over the signature value, the signature timestamp and the references.
 */
public class AttributesBuilder extends CadesTAttributeTableGenerator {

    private final Collection chain;
    private final Integer type;
    private final AttributeTable additionalAttributes;

    /**
     * @param provider signature and digest provider
     * @param digestAlgorithm OID of the digest of references and imprints
     * @param tsaUrl address of the timestamp authority
     * @param chain certificate chain of the signer, signer first
     * @param type the signer's present type
     * @param additionalAttributes attributes kept besides the new ones, may be null
     */
    public AttributesBuilder(String provider, String digestAlgorithm, String tsaUrl, Collection chain,
                             Integer type, AttributeTable additionalAttributes) {
        super(provider, digestAlgorithm, tsaUrl, chain);
        this.chain = chain;
        this.type = type;
        this.additionalAttributes = additionalAttributes;
    }

    /**
     * @param materials holds the signature value under "encryptedDigest"
     * @throws CAdESException if a timestamp or revocation value cannot be had.
     */
    public AttributeTable getAttributes(HashMap materials) throws CAdESException {
        byte[] signature = (byte[]) materials.get("encryptedDigest");
        Attribute signatureTimestamp;
        try {
            signatureTimestamp = super.getAttributes(materials)
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        } catch (CMSAttributeTableGenerationException e) {
            throw new CAdESException(e, CAdESException.ecTimestampInvalid);
        }
        if (signatureTimestamp == null) {
            throw new CAdESException("No signature-timestamp for " + CAdESType.getSignatureTypeName(type),
                CAdESException.ecTimestampInvalid);
        }
        Date genTime;
        try {
            genTime = new TimeStampToken(new CMSSignedData(
                signatureTimestamp.getAttrValues().getObjectAt(0).getDERObject().getEncoded()))
                .getTimeStampInfo().getGenTime();
        } catch (Exception e) {
            throw new CAdESException(e, CAdESException.ecTimestampInvalid);
        }

        RevocationValuesCollector collector = new RevocationValuesCollector(provider, digestAlgorithm, chain);
        collector.setStartDate(genTime);
        collector.collectRevocationValues();

        Attribute certRefs = new Attribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs,
            new DERSet(new DERSequence(collector.getOtherCertIds())));
        Attribute revRefs = new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationRefs,
            new DERSet(new CompleteRevocationRefs(collector.getCrlOcspRefs())));
        ASN1EncodableVector certs = new ASN1EncodableVector();
        try {
            for (Iterator i = collector.getCertificates().iterator(); i.hasNext(); ) {
                certs.add(ASN1Object.fromByteArray(((X509Certificate) i.next()).getEncoded()));
            }
        } catch (CertificateEncodingException | IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        Attribute certValues = new Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues,
            new DERSet(new DERSequence(certs)));
        Attribute revValues = new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues,
            new DERSet(collector.getRevocationValues()));
        Attribute escTimestamp = createCadesCTimestamp(signature,
            new Attribute[] {signatureTimestamp, certRefs, revRefs});

        Hashtable table = additionalAttributes == null ? new Hashtable() : additionalAttributes.toHashtable();
        for (Attribute a : new Attribute[] {signatureTimestamp, certRefs, revRefs, certValues, revValues, escTimestamp}) {
            table.put(a.getAttrType(), a);
        }
        return new AttributeTable(table);
    }
}
