/*
 * Loads address values for one field from the address service. It passes the short-form flag as
 * "1" or "0", the field name and the typed query, and hands results and failures to the caller's
 * callback unchanged.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.AddressService;

public class AddressValuesRpcProxy extends RecordValuesRpcProxy {

	/**
	 * Fixed at construction, so a given proxy always asks for the same form.
	 */
	private final boolean isShort;
	private final String fieldName;

	public AddressValuesRpcProxy(String fieldName, boolean isShort) {

		this.fieldName = fieldName;
		this.isShort = isShort;
	}

	@Override
	protected void doLoad(final RecordSetPageInfo pageInfo, String query, final AsyncCallback<RecordValue[]> callback) {

		AddressService.Async.getParamValues(isShort ? "1" : "0", fieldName, query, new AsyncCallback<RecordValue[]>() {

			@Override
			public void onFailure(Throwable caught) {
				callback.onFailure(caught);
			}

			@Override
			public void onSuccess(RecordValue[] result) {
				callback.onSuccess(result);
			}
		});
	}

}
