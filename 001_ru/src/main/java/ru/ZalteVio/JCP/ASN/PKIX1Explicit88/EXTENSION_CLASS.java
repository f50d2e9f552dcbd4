package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

/**
 * Information object of the EXTENSION class: an extension OID and the type of its value.
 * ExtnType is a sample instance; table constraints create new instances of its class.
 */
public class EXTENSION_CLASS {

	public final Asn1ObjectIdentifier id;
	public final Asn1Type ExtnType;

	public EXTENSION_CLASS(Asn1ObjectIdentifier id, Asn1Type ExtnType) {
		this.id = id;
		this.ExtnType = ExtnType;
	}
}
