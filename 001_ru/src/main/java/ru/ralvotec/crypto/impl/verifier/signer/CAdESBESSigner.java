/*
 * Marks a signer as CAdES-BES and labels it with the certificate's decimal serial number and
 * subject DN.
 */
package ru.ralvotec.crypto.impl.verifier.signer;

public class CAdESBESSigner extends CAdESSigner {
		
	
	
	public CAdESBESSigner() {
		
	}
	
	
	
	
	@Override
	public String toString() {
		return String.format("(CAdES-BES) %s, %s",
									certificate.getSerialNumber().toString(),
									certificate.getSubjectDN());
	}
}
