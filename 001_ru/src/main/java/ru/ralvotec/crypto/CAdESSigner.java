/*
 * Holds what is known about one CAdES signer: a numeric signature type, the signer's certificate,
 * the inner signature timestamp and the outer CAdES-C timestamp, all filled in through setters.
 * The AsString methods turn the timestamps into yyyy.MM.dd HH:mm:ss text or return null. toString
 * picks its summary text from the type and from which fields are set.
 */
package ru.ralvotec.crypto;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.ZalteVio.CAdES.CAdESType;

@Deprecated
public class CAdESSigner {
	
	private Integer cadesType;
	private X509Certificate certificate;
	private Date signatureTimestamp;
	private Date cadesCTimestamp;
	
	
	/**
	 * Создает объект подписанта
	 */
	public CAdESSigner(){
		super();
	}


	public Integer getCadesType() {
		return cadesType;
	}
	
	public String getCadesTypeName(){
		return CAdESType.getSignatureTypeName(this.cadesType);
	}

	
	public X509Certificate getCertificate() {
		return certificate;
	}


	public Date getSignatureTimestamp() {
		return signatureTimestamp;
	}


	public Date getCadesCTimestamp() {
		return cadesCTimestamp;
	}


	public void setCadesType(Integer cadesType) {
		this.cadesType = cadesType;
	}


	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}


	public void setSignatureTimestamp(Date signatureTimestamp) {
		this.signatureTimestamp = signatureTimestamp;
	}


	public void setCadesCTimestamp(Date cadesCTimestamp) {
		this.cadesCTimestamp = cadesCTimestamp;
	}
	
	/**
	 * Возвращает метку подписи в человекочитаемом формате
	 * @return metkaAsString || null
	 */
	public String getSignatureTimestampAsString(){
		if (getSignatureTimestamp()!=null){
			// A formatter is built on each call and uses the JVM default time zone and locale. A
			// null timestamp gives null, not an empty string.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			StringBuilder out = new StringBuilder(dateFormat.format(getSignatureTimestamp()));
			return out.toString();
		}else
			return null;
	}
	
	/**
	 * Возвращает внешнюю метку времени в человекочитаемом формате
	 * @return metkaAsString || null
	 */
	public String getCadesCTimestampAsString(){
		if (getCadesCTimestamp()!=null){
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			StringBuilder out = new StringBuilder(dateFormat.format(getCadesCTimestamp()));
			return out.toString();
		}else
			return null;
	}
	
	
	
	
	@Override
	public String toString() {
		String out = super.toString();
		
		
		// Both the type and the certificate must be set. Otherwise the Object default text
		// assigned above is returned unchanged.
		if ((this.cadesType != null)&&(this.certificate!=null)){
			// Any type other than BES or X_Long_Type_1 ends with this fixed text.
			out = "Неизвестный тип подписи.";
			// BES gives one line, "(type name) serial, subject DN", without timestamps.
			if (cadesType==CAdESType.CAdES_BES){
				out = String.format("(%s) %s, %s", this.getCadesTypeName(), certificate.getSerialNumber().toString(), certificate.getSubjectDN());
				return out;
			}
			if (cadesType==CAdESType.CAdES_X_Long_Type_1){
				// X_Long_Type_1 needs both timestamps to be set. If either one is null, the result
				// falls back to Object's default text, not the unknown-type message.
				if ((this.getSignatureTimestamp()!=null)&&(this.getCadesCTimestamp()!=null)){					
					out = String.format("(%s) SN=%s, %s\r\n\tВнутренний штамп времени: %s\r\n\tВнешний штамп времени: %s", this.getCadesTypeName(), certificate.getSerialNumber().toString(), certificate.getSubjectDN(), this.getSignatureTimestampAsString(), this.getCadesCTimestampAsString());
					return out;
				}else
					out = super.toString();
			}
			
		}
		
		return out;
	}


	

}
