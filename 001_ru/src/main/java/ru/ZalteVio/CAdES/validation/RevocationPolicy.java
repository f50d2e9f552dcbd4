package ru.ZalteVio.CAdES.validation;

/**
 * Which certificates of a chain need revocation values.
 */
public enum RevocationPolicy {
    /** Revocation values are not checked. */
    RP_IGNORE,
    /** Revocation values are checked for the certificates below the trust anchor. */
    RP_SIGNER
}
