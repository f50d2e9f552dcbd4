/*
 * Base for CAdES signers that holds a nullable integer CAdES type code and turns it into a display
 * name through CAdESType.getSignatureTypeName.
 */
package ru.ralvotec.crypto.impl.verifier.signer;

import ru.ZalteVio.CAdES.CAdESType;

public abstract class CAdESSigner extends Signer {

	
	protected Integer cadesType;
	
	
	public Integer getCadesType() {
		return cadesType;
	}
	
	public String getCadesTypeName() {
		return CAdESType.getSignatureTypeName(cadesType);
	}
	
	public void setCadesType(Integer cadesType) {
		this.cadesType = cadesType;
	}
	
	
	
}
