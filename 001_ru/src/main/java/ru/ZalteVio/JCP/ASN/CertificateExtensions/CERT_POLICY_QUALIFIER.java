package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

/**
 * Information object of the CERT-POLICY-QUALIFIER class: a policy qualifier OID and the type of
 * its qualifier. Qualifier is a sample instance, or null where the qualifier is absent.
 */
public class CERT_POLICY_QUALIFIER {

	public final Asn1ObjectIdentifier id;
	public final Asn1Type Qualifier;

	public CERT_POLICY_QUALIFIER(Asn1ObjectIdentifier id, Asn1Type Qualifier) {
		this.id = id;
		this.Qualifier = Qualifier;
	}
}
