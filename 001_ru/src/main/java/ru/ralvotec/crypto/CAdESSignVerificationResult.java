package ru.ralvotec.crypto;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class CAdESSignVerificationResult {
	/**
	 * Stays false until setSignatureValid(true) is called; a fresh result reads as an invalid
	 * signature.
	 */
	private boolean signatureValid = false;
	private List<CAdESSigner> signers;
	/**
	 * Default description is kept when no setter call replaces it, so callers always get a
	 * non-null text unless null is set explicitly.
	 */
	private String errorDescription="Неизвестная ошибка.";
	
	public CAdESSignVerificationResult(){
		super();
		signers = new ArrayList<CAdESSigner>();
	}
	
	public int getSignersCount() {
		return signers.size();
	}

	
	/**
	 * Возвращает true, если подпись верна
	 * @return true || false
	 */
	public boolean isSignatureValid() {
		return this.signatureValid;
	}

	/**
	 * Устанавливает или сбрасывает флаг валидности подписи
	 * @param isValid
	 */
	public void setSignatureValid(boolean isValid){
		this.signatureValid = isValid;
	}
	
	
	
	
	/**
	 * Returns the live list, not a copy; adding to it changes getSignersCount().
	 */
	public List<CAdESSigner> getSigners(){
		
		return this.signers;
	}

	/**
	 * @return the errorDescription
	 */
	public String getErrorDescription() {
		return errorDescription;
	}

	/**
	 * @param errorDescription the errorDescription to set
	 */
	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	

	
	
}
