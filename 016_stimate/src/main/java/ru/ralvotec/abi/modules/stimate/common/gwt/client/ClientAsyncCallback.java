/*
 * GWT callback that runs a validate hook before the normal success handling; any throwable from
 * validation or from the base success path is rerouted to onFailure.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;

public class ClientAsyncCallback<T> extends BaseAsyncCallback<T> {

	public ClientAsyncCallback(Widget maskedComponent) {
		super(maskedComponent);
	}

	public ClientAsyncCallback() {
		this(null);
	}

	/**
	 * The default accepts every result; a subclass throws here to reject one.
	 */
	protected void validate(T result) {
	}

	@Override
	public void onSuccess(T result) {
		try {
			validate(result);
			super.onSuccess(result);
		} catch (Throwable caught) {
			onFailure(caught);
		}
	}

}
