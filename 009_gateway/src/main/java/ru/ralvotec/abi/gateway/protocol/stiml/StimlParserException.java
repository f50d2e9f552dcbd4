package ru.ralvotec.abi.gateway.protocol.stiml;

/**
 * Bytes or values that do not follow the STIML format.
 */
public class StimlParserException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public StimlParserException(String message) {
		super(message);
	}

	public StimlParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
