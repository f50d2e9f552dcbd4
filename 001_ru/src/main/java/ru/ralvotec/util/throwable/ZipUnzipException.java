package ru.ralvotec.util.throwable;

/**
 * Исключение для обработчиков zip/unzip файлов (непроверяемых)
 */
public class ZipUnzipException extends RuntimeException {
	/**
	 * Unchecked as well, so zip and unzip failures need no throws clause on the methods that raise
	 * them.
	 */
	private static final long serialVersionUID = 1L;
    
	/**
	 * Стандартные непроверяемое исключение, аналогично Exception но только RuntimeException
	 */
    public ZipUnzipException() { super(); }
    public ZipUnzipException(String message) { super(message); }
    public ZipUnzipException(Throwable cause) { super(cause); }
    public ZipUnzipException(String message, Throwable cause) { super(message, cause); }
}
