package ru.ZalteVio.JCP.tools.CertReader;

import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Чтение расширений сертификата: OID разобранных (realized) и неразобранных расширений.
 */
public interface CerReaderInterface {
	X509Certificate getCertificate();

	Collection getRealizedCritical();

	Collection getRealizedNonCritical();

	Collection getNonRealizedCritical();

	Collection getNonRealizedNonCritical();

	Extension getExtension(String oid);
}
