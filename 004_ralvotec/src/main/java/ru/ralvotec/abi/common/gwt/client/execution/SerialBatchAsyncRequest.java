/*
 * A batch request that runs its tasks one at a time, in order.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

public class SerialBatchAsyncRequest extends BatchAsyncRequest {

	public SerialBatchAsyncRequest() {
		super(new SerialBatchExecutionStrategy());
	}

}
