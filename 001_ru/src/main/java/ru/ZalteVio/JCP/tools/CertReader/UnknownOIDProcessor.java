/*
 * Handles any OID without a dedicated reader: the certificate's raw extension bytes for that OID
 * become a lowercase hex string, wrapped in an Extension labelled by getName.
 */
package ru.ZalteVio.JCP.tools.CertReader;

import java.security.cert.X509Certificate;

import ru.ZalteVio.JCP.tools.Array;

public class UnknownOIDProcessor extends ExtensionProcessor {
	private String oid;
	
	protected UnknownOIDProcessor(String oid) {
		this.oid = oid;
	}

	public String getOID() {
		return oid;
	}

	public Extension getExtension(X509Certificate x509certificate) {
		String s = Array.toHexLowString(x509certificate.getExtensionValue(getOID()));
		return new Extension(getName(), new Extension(s));
	}

}
