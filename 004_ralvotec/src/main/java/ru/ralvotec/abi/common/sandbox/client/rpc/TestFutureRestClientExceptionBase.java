/*
 * An unchecked exception base that holds one extra string, property1, beside the usual message and
 * cause. Its four constructors pass their arguments straight to RuntimeException.
 */
package ru.ralvotec.abi.common.sandbox.client.rpc;

public class TestFutureRestClientExceptionBase  extends RuntimeException{

	private static final long serialVersionUID = 1L;

	private String property1;

	public TestFutureRestClientExceptionBase() {
		super();
	}

	public TestFutureRestClientExceptionBase(String message, Throwable cause) {
		super(message, cause);
	}

	public TestFutureRestClientExceptionBase(String message) {
		super(message);
	}

	public TestFutureRestClientExceptionBase(Throwable cause) {
		super(cause);
	}

	public String getProperty1() {
		return property1;
	}

	public void setProperty1(String property1) {
		this.property1 = property1;
	}

	
	
}
