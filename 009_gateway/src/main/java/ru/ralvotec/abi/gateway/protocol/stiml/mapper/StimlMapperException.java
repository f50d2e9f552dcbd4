package ru.ralvotec.abi.gateway.protocol.stiml.mapper;

/**
 * A node could not be mapped to the requested type.
 */
public class StimlMapperException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public StimlMapperException(String message) {
		super(message);
	}

	public StimlMapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
