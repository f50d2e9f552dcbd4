package ru.ZalteVio.CAdES.evidence.attribute;

import java.util.Collection;

import org.bouncycastle.asn1.cms.AttributeTable;

import ru.ZalteVio.CAdES.attribute.CadesTAttributeTableGenerator;

/**
 * Builds the signature-timestamp attribute of a signer (CAdES-T) from its signature value.
 */
public class TimestampAttributeBuilder extends CadesTAttributeTableGenerator {

    /**
     * @param provider signature and digest provider
     * @param digestAlgorithm OID of the digest of the timestamp imprint
     * @param tsaUrl address of the timestamp authority
     * @param certificates certificates of the signer's chain
     * @param type kind of the timestamp (CAdESType.TSA_...)
     * @param additionalAttributes not used: the attribute table holds the timestamp only
     */
    public TimestampAttributeBuilder(String provider, String digestAlgorithm, String tsaUrl,
                                     Collection certificates, Integer type, AttributeTable additionalAttributes) {
        super(provider, digestAlgorithm, tsaUrl, certificates);
    }
}
