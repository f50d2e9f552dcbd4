/*
 * Unchecked exception for appender failures; the index manager throws it, with the IOException as
 * cause, when a classpath resource cannot be read.
 */
package ru.ralvotec.logging.elasticsearch;

public class ElasticsearchAppenderException extends RuntimeException{

	private static final long serialVersionUID = 1L;

	public ElasticsearchAppenderException(String message) {
		super(message);
	}

	public ElasticsearchAppenderException(Throwable cause) {
		super(cause);
	}

	public ElasticsearchAppenderException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
