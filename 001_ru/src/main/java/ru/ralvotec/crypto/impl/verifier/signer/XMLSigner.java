/*
 * Adds one settable string, troostRootSubjectCN, to the base signer and has no other logic;
 * CMSSigner inherits it.
 */
package ru.ralvotec.crypto.impl.verifier.signer;

public class XMLSigner extends Signer {

	private String troostRootSubjectCN;
	
	
	public XMLSigner() {
		
	}



	public String getTroostRootSubjectCN() {
		return troostRootSubjectCN;
	}



	public void setTroostRootSubjectCN(String troostRootSubjectCN) {
		this.troostRootSubjectCN = troostRootSubjectCN;
	}
	
	
}
