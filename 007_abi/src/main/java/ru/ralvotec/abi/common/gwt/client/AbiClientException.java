package ru.ralvotec.abi.common.gwt.client;

/**
 * Базовый класс-обертка для любых исключений, если требуется их прорсто обработать
 * 
 *
 */
public class AbiClientException extends RuntimeException {
	/**
	 * Unchecked, so it can wrap a checked exception and be thrown where the signature allows none.
	 */
	private static final long serialVersionUID = 1L;

	public AbiClientException() {
		super();
	}

	public AbiClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public AbiClientException(String message) {
		super(message);
	}

	public AbiClientException(Throwable cause) {
		super(cause);
	}

}
