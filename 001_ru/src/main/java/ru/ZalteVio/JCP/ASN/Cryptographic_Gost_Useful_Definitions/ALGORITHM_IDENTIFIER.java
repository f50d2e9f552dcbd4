package ru.ZalteVio.JCP.ASN.Cryptographic_Gost_Useful_Definitions;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

/**
 * Information object of the ALGORITHM-IDENTIFIER class: an algorithm OID and the type of its parameters.
 * Type is a sample instance; table constraints create new instances of its class.
 */
public class ALGORITHM_IDENTIFIER {

	public final Asn1ObjectIdentifier id;
	public final Asn1Type Type;

	public ALGORITHM_IDENTIFIER(Asn1ObjectIdentifier id, Asn1Type Type) {
		this.id = id;
		this.Type = Type;
	}
}
