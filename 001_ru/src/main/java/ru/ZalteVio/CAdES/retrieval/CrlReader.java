/*
 * Downloads one CRL from an address given as a URL string and parses it as an X.509 CRL. Any
 * failure, from a bad address to a wrong content, becomes a CAdESException with ecInternal.
 */
package ru.ZalteVio.CAdES.retrieval;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Downloads a CRL from a distribution point address.
 */
public final class CrlReader {

    /**
     * Value in milliseconds, so one minute, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 60000;

    private CrlReader() {
    }

    /**
     * @throws CAdESException if the CRL cannot be read or parsed.
     */
    public static X509CRL readCrl(String url) throws CAdESException {
        JCPLogger.subTrace("Loading of the CRL from " + url);
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Try-with-resources closes the stream also when parsing fails.
            try (InputStream in = connection.getInputStream()) {
                return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
            }
        } catch (Exception e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
    }
}
