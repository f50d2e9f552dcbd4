package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

/**
 * Information object of the ATTRIBUTE class: an attribute type OID and the type of its values.
 * Type is a sample instance; table constraints create new instances of its class.
 */
public class ATTRIBUTE_CLASS {

	public final Asn1ObjectIdentifier id;
	public final Asn1Type Type;

	public ATTRIBUTE_CLASS(Asn1ObjectIdentifier id, Asn1Type Type) {
		this.id = id;
		this.Type = Type;
	}
}
