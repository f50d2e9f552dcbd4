package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

/**
 * Information object of the ALGORITHM class: an algorithm OID and the type of its parameters.
 * Type is a sample instance; table constraints create new instances of its class.
 */
public class ALGORITHM_ID {

	public final Asn1ObjectIdentifier id;
	public final Asn1Type Type;

	public ALGORITHM_ID(Asn1ObjectIdentifier id, Asn1Type Type) {
		this.id = id;
		this.Type = Type;
	}
}
