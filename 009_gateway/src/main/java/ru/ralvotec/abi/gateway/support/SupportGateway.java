/*
 * Declares the support-request operations: sending a request built from parameters, listing
 * requests filtered by two boolean flags, and closing a request by id with a status, rating and
 * comment.
 */
package ru.ralvotec.abi.gateway.support;

import ru.ralvotec.abi.gateway.support.model.SupportRequestInfo;
import ru.ralvotec.abi.gateway.support.model.SupportRequestParams;
import ru.ralvotec.abi.gateway.support.model.SupportRequestResponse;

public interface SupportGateway {

	public SupportRequestResponse sendToSupport(SupportRequestParams params);

	public SupportRequestInfo[] getSupportRequestsList(boolean isNotClosed, boolean isOnlyMy);

	public SupportRequestInfo closeSupportRequest(int id, int status, int rating, String comment);

}
