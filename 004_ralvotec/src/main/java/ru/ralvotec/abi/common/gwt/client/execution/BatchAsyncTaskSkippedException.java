/*
 * Unchecked exception; SerialBatchExecutionStrategy gives one to each task it skips after an
 * earlier failure, with that failure as its cause.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

public class BatchAsyncTaskSkippedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BatchAsyncTaskSkippedException() {
	}

	public BatchAsyncTaskSkippedException(String message) {
		super(message);
	}

	public BatchAsyncTaskSkippedException(Throwable cause) {
		super(cause);
	}

	public BatchAsyncTaskSkippedException(String message, Throwable cause) {
		super(message, cause);
	}
}
