/*
 * Reads the extensions of one X509 certificate by combining two sub-readers. setCertificate
 * rebuilds both readers, and getCertificate reads back through the general one, so setCertificate
 * must run first, as the constructor does. getExtension tries the general reader, then the
 * extended one, then a raw fallback.
 */
package ru.ZalteVio.JCP.tools.CertReader;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;

public class MainCerReader implements CerReaderInterface {
	private ExtendedCerReader extendedReader;
	private GeneralCerReader generalReader;
	
	public MainCerReader(X509Certificate x509certificate) {
		setCertificate(x509certificate);
	}

	public final void setCertificate(X509Certificate x509certificate) {
		extendedReader = new ExtendedCerReader();
		extendedReader.setCertificate(x509certificate);
		
		generalReader = new GeneralCerReader();
		generalReader.setCertificate(x509certificate);
	}
	
	public X509Certificate getCertificate() {
		return generalReader.getCertificate();
	}
	
	/**
	 * The result is the general reader's entries followed by the certificate's own critical OIDs;
	 * duplicates are kept, and a null OID set counts as empty.
	 */
	public final Collection getRealizedCritical() {
		Vector vector = new Vector(0);
		vector.addAll(generalReader.getRealizedCritical());	
		
		Set realizedCritical = getCertificate().getCriticalExtensionOIDs();
		if (realizedCritical == null)
			realizedCritical = Collections.EMPTY_SET;
		vector.addAll(realizedCritical);
		return vector;
	}
	
	public final Collection getRealizedNonCritical() {
		Vector vector = new Vector(0);		
		
		Set realizedNonCritical = getCertificate().getNonCriticalExtensionOIDs();
		if (realizedNonCritical == null)
			realizedNonCritical = Collections.EMPTY_SET;
		vector.addAll(realizedNonCritical);
		return vector;
	}	
	
	public Collection getNonRealizedCritical() {
		return new Vector(0);
	}
	
	public Collection getNonRealizedNonCritical() {
		return new Vector(0);
	}

	/**
	 * Each later stage runs only when the earlier one returned null, so an OID the general reader
	 * resolves never reaches the extended reader.
	 */
	public final Extension getExtension(String oid) {
		Extension extension = generalReader.getExtension(oid);
		if (extension == null)
			extension = extendedReader.getExtension(oid);
		if (extension == null)
			extension = new UnknownOIDProcessor(oid).getExtension(getCertificate());
		return extension;
	}
}
