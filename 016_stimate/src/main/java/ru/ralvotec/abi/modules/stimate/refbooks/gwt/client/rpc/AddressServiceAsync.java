/*
 * Async counterpart of AddressService that the GWT proxy implements. Each method takes the same
 * parameters in the same order as its synchronous twin, plus a trailing callback typed with that
 * twin's return type. The call returns at once, and the result or a failure is then delivered to
 * the callback's onSuccess or onFailure.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.address.model.AddressMetadata;
import ru.ralvotec.abi.gateway.address.model.KladrEditResult;
import ru.ralvotec.abi.gateway.core.model.AddressValue;
import ru.ralvotec.abi.gateway.core.model.AddressValues;
import ru.ralvotec.abi.gateway.core.model.PersonAddressData;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public interface AddressServiceAsync {

	void getAddressInfo( String addressId, AsyncCallback<AddressValues> callback);

	/**
	 * This parameter is named registrationAddressType, but the synchronous method calls it
	 * addressType. GWT matches the two methods by position and type, not by name.
	 */
	void deletePersonAddress(String personId, String registrationAddressType, AsyncCallback<Void> callback);

	/**
	 * For void methods the callback is AsyncCallback<Void>, and onSuccess receives null.
	 */
	void setFactAddressEqualRegistration(String groupId, String equal, AsyncCallback<Void> callback);

	void setAddress( String module, String type, String id, String groupId, AsyncCallback<Void> callback);

	void getPersonAddressData(String personId, String registrationAddressType, AsyncCallback<PersonAddressData> callback);

	void getPersonAddressInfo(String id, String groupId, String type, AsyncCallback<AddressValues> callback);

	void getOrganizationsAddress(String organizationId, AsyncCallback<AddressValues> callback);

	void getParamValues(String isShort, String name, String filter, AsyncCallback<RecordValue[]> callback);
	
	void setParamProperty( String id, String name, String value, String current,
			boolean isShort, boolean isCode, String groupId, AsyncCallback<AddressValue> callback);
	
	void getParamPanelMetadata( AsyncCallback<AddressMetadata> callback);

	/**
	 * The callback's type argument must repeat the full generic return type
	 * StimateAsyncResponse<KladrEditResult>, or GWT rejects the pair of interfaces.
	 */
	void editKladr(String addressId, int level, String fieldName, AsyncCallback<StimateAsyncResponse<KladrEditResult>> callback);

}
