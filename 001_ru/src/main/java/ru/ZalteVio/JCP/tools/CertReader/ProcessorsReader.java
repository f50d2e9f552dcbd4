/*
 * Holds one certificate and, for its critical and non-critical extension OIDs, reports which ones
 * the subclass's processors() can or cannot parse, and builds the Extension for an OID through the
 * matching processor. setCertificate must be called before the other queries, which read the field
 * directly.
 */
package ru.ZalteVio.JCP.tools.CertReader;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Set;
import java.util.Vector;

/**
 * Общая часть читателей: набор обработчиков расширений над одним сертификатом.
 */
abstract class ProcessorsReader implements CerReaderInterface {
	private X509Certificate certificate;

	protected abstract ExtensionProcessor[] processors();

	public void setCertificate(X509Certificate x509certificate) {
		certificate = x509certificate;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	private ExtensionProcessor find(String oid) {
		ExtensionProcessor[] p = processors();
		for (int i = 0; i < p.length; i++)
			if (p[i].getOID().equals(oid))
				return p[i];
		return null;
	}

	/**
	 * Keeps the OIDs whose match state equals realized; a null set, which the certificate gives
	 * when it has no extensions, yields an empty collection.
	 */
	private Collection select(Set oids, boolean realized) {
		Vector v = new Vector(0);
		if (oids != null)
			for (Object oid : oids)
				if ((find((String)oid) != null) == realized)
					v.add(oid);
		return v;
	}

	public Collection getRealizedCritical() {
		return select(certificate.getCriticalExtensionOIDs(), true);
	}

	public Collection getRealizedNonCritical() {
		return select(certificate.getNonCriticalExtensionOIDs(), true);
	}

	public Collection getNonRealizedCritical() {
		return select(certificate.getCriticalExtensionOIDs(), false);
	}

	public Collection getNonRealizedNonCritical() {
		return select(certificate.getNonCriticalExtensionOIDs(), false);
	}

	public Extension getExtension(String oid) {
		ExtensionProcessor p = find(oid);
		return p == null ? null : p.getExtension(certificate);
	}
}
