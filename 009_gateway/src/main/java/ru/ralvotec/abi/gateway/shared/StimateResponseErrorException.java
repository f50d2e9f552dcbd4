/*
 * Gateway exception for an error reported by the estimate server, keeping the server's raw message
 * and its attributes alongside a prefixed exception message.
 */
package ru.ralvotec.abi.gateway.shared;

import java.util.HashMap;
import java.util.Map;

public class StimateResponseErrorException extends GatewayException{
	private static final long serialVersionUID = 1L;

	public static final String ATTRIBUTE_EXCEPTION = "Exception";
	
	StimateResponseErrorException() {
	}
	
	public StimateResponseErrorException(String message, Map<String, String> errorAttributes) {
		super("Сообщение об ошибке от сервера сметы: " + message);
		this.originalMessage = message;
		// Copies the entries into this exception's own map, so later changes to the caller's map
		// do not reach it; the map already exists here because field initializers run before the
		// constructor body.
		this.errorAttributes.putAll(errorAttributes);
	}

	private HashMap<String, String> errorAttributes = new HashMap<String, String>();
	private String originalMessage;

	public HashMap<String, String> getErrorAttributes() {
		return errorAttributes;
	}
	
	public String getExceptionClass() {
		return errorAttributes.get(ATTRIBUTE_EXCEPTION);
	}
	
	/**
	 * сообщение без приставки
	 * */
	public String getOriginalMessage() {
		return originalMessage;
	}
}
