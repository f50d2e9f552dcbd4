package ru.ZalteVio.CAdES.exception;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Общий класс исключений, предназначенный для формирования списка кодов ошибок.
 */
public class CAdESException extends Exception {
	 
	/**
	 * производственный код ошибки - внутренняя ошибка
	 */
    public static final Integer ecInternal = -2;
	/**
	 * производственный код ошибки - неизвестная ошибка
	 */
	public static final Integer ecUnknown = -1;
	/**
	 * производственный код успешного выполнении операции
	 */
    public static final Integer ecSuccess = 0;
    /**
     * производственный код ошибки - неправильная цепь сертификатов
     */
    public static final Integer ecWrongCertificateChain = 1;
    /**
     * производственный код ошибки - нулевая цепь сертификатов
     */
    public static final Integer ecCertificateChainIsNull = 2;
    /**
     * производственный код ошибки - нулевое обобщённое содержимое подписи
     */
    public static final Integer ecSignatureSignedDataIsNull = 3;
    /**
     * производственный код ошибки - неподдержанный тип подписи
     */
    public static final Integer ecSignatureUnsupported = 4;
    /**
     * производственный код ошибки - нулевой подписывающий объект
     */
    public static final Integer ecSignatureSignerIsNull = 5;
    /**
     * производственный код ошибки - ошибочное число атрибутов подписи
     */
    public static final Integer ecSignatureWrongAttributeCount = 6;
    /**
     * производственный код ошибки - ошибочный период использования закрытого ключа подписи
     */
    public static final Integer ecSignaturePrivateKeyUsagePeriodExpiredOrNotYetValid = 7;
    /**
     * производственный код ошибки - некорректная подпись
     */
    public static final Integer ecSignatureInvalid = 8;
    /**
     * производственный код ошибки - неправильная контрподпись
     */
    public static final Integer ecSignerWrongCountersignature = 9;
    /**
     * производственный код ошибки - нулевой сертификат подписи в подписи
     */
    public static final Integer ecSignerCertificateIsNull = 10;
    /**
     * производственный код ошибки - неправильная ссылка на сертификат
     */
    public static final Integer ecFinderWrongCertRef = 11;
    /**
     * производственный код ошибки - ошибочный (нулевой) список сертификатов
     */
    public static final Integer ecFinderListIsNull = 12;
    /**
     * производственный код ошибки - сертификат не найден в списке сертификатов
     */
    public static final Integer ecFinderCertificateIsNull = 13;
    /**
     * производственный код ошибки - неверная ссылка на OCSP ответ
     */
    public static final Integer ecFinderWrongOcspRef = 14;
    /**
     * производственный код ошибки - неправильная ссылка на CRL
     */
    public static final Integer ecFinderWrongCrlRef = 15;
    /**
     * производственный код ошибки - ошибочно нулевое доказательство статуса сертификата
     */
    public static final Integer ecRevocationIsNull = 16;
    /**
     * производственный код ошибки - сертификат отозван
     */
    public static final Integer ecRevocationCertificateStatusIsRevoked = 18;
    /**
     * производственный код ошибки - нет информации об отзыве сертификата
     */
    public static final Integer ecRevocationCertificateStatusIsUnknown = 19;
    /**
     * производственный код ошибки - нарушение ограничений, накладываемых на сертификат
     */
    public static final Integer ecRevocationWrongCertificateConstraints = 21;
    /**
     * производственный код ошибки - неправильная ссылка на сертификат среди доказательств
     */
    public static final Integer ecRevocationWrongCertRef = 22;
    /**
     * производственный код ошибки - неверный период действия OCSP ответа
     */
    public static final Integer ecRevocationWrongOcspResponsePeriod = 23;
    /**
     * производственный код ошибки - неправильная ссылка на сертификат при разборе атрибутов
     */
    public static final Integer ecParserWrongCertRef = 24;
    /**
     * производственный код ошибки - неправильная ссылка на OCSP при разборе атрибутов
     */
    public static final Integer ecParserWrongOcspRef = 25;
    /**
     * производственный код ошибки - неправильная ссылка на CRL при разборе атрибутов
     */
    public static final Integer ecParserWrongCrlRef = 26;
    /**
     * производственный код ошибки - конфликт атрибута signing-certificateV2 и атрибута other-certificate
     */
    public static final Integer ecParserSigningCertificateConflict = 27;
    /**
     * производственный код ошибки - сертификат подписи не определён при разборе атрибутов
     */
    public static final Integer ecParserSigningCertificateIsNull = 28;
    /**
     * производственный код ошибки - подпись не разобрана
     */
    public static final Integer ecParserIsNull = 29;
    /**
     * производственный код ошибки - ошибка при обращении к удалённому сервису
     */
    public static final Integer ecOnlineCallFailed = 30;
    /**
     * производственный код ошибки - отсутствие корневого сертификата в цепочке
     */
    public static final Integer ecBuilderRootIsAbsent = 31;
    /**
     * производственный код ошибки - ошибочный корневой сертификат в цепочке, не доверенный
     */
    public static final Integer ecBuilderRootIsUntrusted = 32;
    /**
     * производственный код ошибки - нарушение PKIX - неверная цепочка
     */
    public static final Integer ecBuilderPKIXInvalidChain = 33;
    /**
     * производственный код ошибки - неверная метка времени
     */
    public static final Integer ecTimestampInvalid = 34;
    /**
     * производственный код ошибки - неверный хэш в метке времени
     */
    public static final Integer ecTimestampWrongImprint = 35;

	/**
	 * список кодов ошибок
	 */
	private final Vector errorCodes = new Vector(0);

	/**
	 * сообщения об ошибках
	 */
	private static final Map errorMessages = new HashMap();
	static {
		// Every code constant must have an entry here. Otherwise toString and the single-code
		// constructor produce the text "null" for it.
		errorMessages.put(ecInternal, "Other application error");
		errorMessages.put(ecUnknown, "Unknown error");
		errorMessages.put(ecSuccess, "Successful operation");
		errorMessages.put(ecWrongCertificateChain, "Invalid certificate chain");
		errorMessages.put(ecCertificateChainIsNull, "Certificate chain is null");
		errorMessages.put(ecSignatureSignedDataIsNull, "Signed data is null");
		errorMessages.put(ecSignatureUnsupported, "Unsupported signature type");
		errorMessages.put(ecSignatureSignerIsNull, "Signer is null");
		errorMessages.put(ecSignatureWrongAttributeCount, "Invalid attribute count");
		errorMessages.put(ecSignaturePrivateKeyUsagePeriodExpiredOrNotYetValid, "Private key usage period is expired or not yet valid");
		errorMessages.put(ecSignatureInvalid, "Signature is invalid");
		errorMessages.put(ecSignerWrongCountersignature, "Invalid countersignature format");
		errorMessages.put(ecSignerCertificateIsNull, "Signer certificate is null");
		errorMessages.put(ecFinderWrongCertRef, "Invalid certificate reference");
		errorMessages.put(ecFinderListIsNull, "List of certificates is null");
		errorMessages.put(ecFinderCertificateIsNull, "Certificate is not found in the certificate list");
		errorMessages.put(ecFinderWrongOcspRef, "Invalid OCSP evidence reference");
		errorMessages.put(ecFinderWrongCrlRef, "Invalid CRL evidence reference");
		errorMessages.put(ecRevocationIsNull, "Evidence is null");
		errorMessages.put(ecRevocationCertificateStatusIsRevoked, "Certificate is revoked");
		errorMessages.put(ecRevocationCertificateStatusIsUnknown, "Certificate status is unknown");
		errorMessages.put(ecRevocationWrongCertificateConstraints, "Invalid constraints of certificate");
		errorMessages.put(ecRevocationWrongCertRef, "Invalid reference to certificate among the evidences");
		errorMessages.put(ecRevocationWrongOcspResponsePeriod, "Invalid OCSP evidence's response period");
		errorMessages.put(ecParserWrongCertRef, "Invalid reference to certificate while decoding");
		errorMessages.put(ecParserWrongOcspRef, "Invalid reference to OCSP evidence while decoding");
		errorMessages.put(ecParserWrongCrlRef, "Invalid reference to CRL evidence while decoding");
		errorMessages.put(ecParserSigningCertificateConflict, "Conflict: signing-certificateV2 and other-certificate are found");
		errorMessages.put(ecParserSigningCertificateIsNull, "Signer certificate is null while decoding");
		errorMessages.put(ecParserIsNull, "Signature is not decoded");
		errorMessages.put(ecOnlineCallFailed, "Calling a remote service failed");
		errorMessages.put(ecBuilderRootIsAbsent, "Root certificate is not found neither into certificate chain not in cacerts");
		errorMessages.put(ecBuilderRootIsUntrusted, "Root certificate is in the certificate chain but not in cacerts");
		errorMessages.put(ecBuilderPKIXInvalidChain, "PKIX failure: invalid parameters of certificate");
		errorMessages.put(ecTimestampInvalid, "Timestamp is invalid");
		errorMessages.put(ecTimestampWrongImprint, "Timestamp has invalid imprint (digest)");
    }

	//методы класса исключений
	/**
     * конструктор нового исключения с сообщением о характере нештатной ситуации
     * и с заданным списком кодов ошибок
     *
     * @param msg сообщение о характере нештатной ситуации
     * @param errorList список кодов ошибок
     */
    public CAdESException(String msg, List errorList){
    	super(msg);
    	// The codes are copied into this exception's own Vector, so later changes to the caller's
    	// list do not affect it. A null list makes addAll throw NullPointerException before
    	// logging happens.
    	errorCodes.addAll(errorList);
    	// Logging is done at fatal level on every construction, even if the exception is never
    	// thrown. Creating one only to inspect codes still writes a log entry.
    	JCPLogger.fatal(msg);
    }

    /**
     * конструктор нового исключения с сообщением о характере нештатной ситуации
     * и с заданным кодом ошибки
     *
     * @param msg сообщение о характере нештатной ситуации
     * @param errorCode код ошибки
     */
    public CAdESException(String msg, Integer errorCode){
    	// Wraps the single code in a one-element list so that the list constructor does the
    	// copying and logging. Arrays.asList is fixed-size, but only its contents are copied.
    	this(msg, Arrays.asList(new Integer[] {errorCode}));
    }

    /**
     * конструктор нового исключения с заданным кодом ошибки
     *
     * @param errorCode код ошибки
     */
    public CAdESException(Integer errorCode){
    	// The message is taken from the table. For an unregistered code it is null, and toString
    	// then starts with the text "null".
    	this(getErrorCodeName(errorCode), errorCode);
    }

    /**
     * конструктор нового исключения, задаваемого в виде исключения
     *
     * @param e исключение
     * @param errorCode код ошибки
     */
    public CAdESException(Exception e, Integer errorCode){
    	// Throwable's cause constructor sets the message to the cause's toString() (or null for a
    	// null cause). The registered code name is used only for the log line, not as the message.
    	super(e);
    	errorCodes.add(errorCode);
    	// When the code is unregistered, the log message is null, while the cause is still passed
    	// along with it.
    	JCPLogger.fatal(getErrorCodeName(errorCode), e);
    }

    /**
     * метод получения первого кода ошибки.
     * 
     * @return код ошибки
     */
    public Integer getErrorCode(){
    	// Reads only the first code. An empty list passed to the list constructor leaves the
    	// vector empty, and then Vector.get(0) throws ArrayIndexOutOfBoundsException, so every
    	// construction path should supply at least one code.
    	return (Integer) errorCodes.get(0);
    }

    /**
     * метод получения списка кодов ошибки.
     * 
     * @return список кодов ошибок
     */
    public Vector getErrorCodeList(){
    	// Returns the internal Vector itself, not a copy. Anything a caller adds or removes
    	// changes what getErrorCode and toString report afterwards.
    	return errorCodes;
    }

    /**
     * метод получения текстового сообщения об ошибке по ее коду.
     * 
     * @param errorCode код ошибки
     * @return сообщение об ошибке
     */
    public static String getErrorCodeName(Integer errorCode){
    	// Lookup is by Integer equality, so any boxed value with the same number matches. Codes
    	// that were never registered, such as 17 and 20, which are absent from the table, give
    	// null.
    	return (String) errorMessages.get(errorCode);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
    	// Returns exactly what Throwable stores, which is msg from the message constructors or the
    	// cause's text from the cause constructor.
    	return super.getMessage();
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#toString()
     */
    @Override
    public final String toString() {
    	int errorListSize = 0;
    	String msg = getMessage();
    	// The separator is added only when there is at least one code. With no codes, the result
    	// is just the message.
    	if ((errorListSize = errorCodes.size()) > 0) {
       	    msg += ", errors: ";
    	}
    	for (int i = 0; i < errorListSize; i++) {
       	    Integer errorCode = (Integer) errorCodes.get(i);
       	    // Produces each code as 'text' (code), with codes joined by " or ". For example, codes
       	    // [1, 2] with message "m" give: m, errors: 'Invalid certificate chain' (1) or
       	    // 'Certificate chain is null' (2). An unregistered code appears as 'null'.
       	    msg += "'" + (String) errorMessages.get(errorCode) + "'" + 
       	    " (" + errorCode + ")";
       	    // Adds no trailing " or " after the last code.
       	    if (i < errorListSize-1) {
           	    msg += " or ";
       	    }
    	}
    	return msg;
    }
   
}
