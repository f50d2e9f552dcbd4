package ru.ralvotec.util.throwable;

/**
 * Операция ещё не реализована (непроверяемое исключение).
 */
public class NotImplementedException extends RalvoTecRuntimeException {

	private static final long serialVersionUID = 1L;

	public NotImplementedException(String message) {
		super(message);
	}
}
