/*
 * Carries an optional message and a list of causes for a failed batch. getMessage appends a
 * numbered list of the causes' class names and messages, which is built once and then cached.
 * getClientMessage returns only the message given to the constructor.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

public class BatchAsyncRequestException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private Throwable[] causes;
	private String causesMessage;
	private String message;

	public BatchAsyncRequestException(String message) {
		this(message, null);
	}

	public BatchAsyncRequestException(Throwable[] causes) {
		this(null, causes);
	}

	public BatchAsyncRequestException(String message, Throwable[] causes) {
		super(message);
		this.causes = causes;
		this.message = message;
	}

	private String getCausesMessage() {
		// After the first call the cached text is reused, so changes to the causes array made
		// later do not show.
		if (causesMessage != null) return causesMessage;

		if (causes == null || causes.length == 0) {
			causesMessage = "";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("Throwables list:\n");
			int idx = 0;
			for(Throwable throwable : causes){
				// Each entry goes on its own line, e.g. "0: A: x" then "1: B: y".
				if (idx > 0) sb.append('\n');
				sb.append((idx++) + ": " + throwable.getClass().getName() + ": " + throwable.getMessage());
			}
			causesMessage = sb.toString(); 
		}
		return causesMessage;
	}

	@Override
	public String getMessage() {
		// With no causes the message is exactly the constructor's message, which may be null.
		if (causes != null && causes.length != 0) {
			return super.getMessage() + "\n" + getCausesMessage();
		} else {
			return super.getMessage();
		}
	}

	public Throwable[] getCauses() {
		return causes;
	}

	public String getClientMessage() {
		return message;
	}

}
