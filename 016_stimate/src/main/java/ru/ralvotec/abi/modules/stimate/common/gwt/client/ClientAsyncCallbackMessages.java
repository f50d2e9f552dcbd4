/*
 * Localized message bundle that holds the client's server-request error text.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;

public interface ClientAsyncCallbackMessages extends Messages {
	/**
	 * Created through GWT deferred binding only when running as client code; elsewhere it stays
	 * null.
	 */
	ClientAsyncCallbackMessages INSTANCE = GWT.isClient() ? GWT.create(ClientAsyncCallbackMessages.class) : null;

	String serverRequestError();

}
