/*
 * Unchecked exception for failures in Spring changeset processing, such as a composite changelog
 * that cannot write its temporary file; each constructor passes its arguments straight to
 * RuntimeException.
 */
package ru.ralvotec.abi.liquibase.spring;

/**
 * The exception for errors during Spring changesets processing
 */
public class SpringLiquibaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SpringLiquibaseException() {
		super();
	}

	public SpringLiquibaseException(String message) {
		super(message);
	}

	public SpringLiquibaseException(Throwable cause) {
		super(cause);
	}

	public SpringLiquibaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public SpringLiquibaseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
