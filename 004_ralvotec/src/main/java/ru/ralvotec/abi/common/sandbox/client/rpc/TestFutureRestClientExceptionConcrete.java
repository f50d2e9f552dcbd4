/*
 * Extends the base exception with property2 and marks itself as a RestSerialazibleException. The
 * Jackson annotation leaves out the stackTrace and suppressed properties it inherits from
 * Throwable, so the JSON form keeps only the other readable properties.
 */
package ru.ralvotec.abi.common.sandbox.client.rpc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import ru.ralvotec.rest.gwt.client.RestSerialazibleException;

@JsonIgnoreProperties({ "stackTrace", "suppressed" })
public class TestFutureRestClientExceptionConcrete extends TestFutureRestClientExceptionBase
		implements RestSerialazibleException {

	private static final long serialVersionUID = 1L;

	private String property2;
	
	public TestFutureRestClientExceptionConcrete() {
		super();
	}

	public TestFutureRestClientExceptionConcrete(String message, Throwable cause) {
		super(message, cause);
	}

	public TestFutureRestClientExceptionConcrete(String message) {
		super(message);
	}

	public TestFutureRestClientExceptionConcrete(Throwable cause) {
		super(cause);
	}

	public String getProperty2() {
		return property2;
	}

	public void setProperty2(String property2) {
		this.property2 = property2;
	}

}
