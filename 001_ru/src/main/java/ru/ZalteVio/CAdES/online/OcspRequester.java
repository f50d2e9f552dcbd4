package ru.ZalteVio.CAdES.online;

import ru.ZalteVio.CAdES.certificate.CertificateChainPair;
import ru.ZalteVio.CAdES.exception.CAdESException;

/**
 * Client of the OCSP service
 */
public interface OcspRequester {
    
    /**
     * Requests an OCSP response for the final signed by user certificate.
     *
     * @param certificateChain
     *        The certificate and its issuer's certificate.
     *
     * @param aia
     *        URL of the OCSP service or null to take it from the AIA of the certificate.
     *
     * @return The encoded basic OCSP response or null.
     *
     * @throws CAdESException
     *         General API error.          
     */
    public byte[] requestOcspResponse(
        CertificateChainPair certificateChain, 
        String aia) 
        throws CAdESException;

}
