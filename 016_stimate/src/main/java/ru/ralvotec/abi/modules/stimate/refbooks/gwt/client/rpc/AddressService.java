/*
 * Declares the synchronous contract of the address RPC service. It covers reading address values
 * for an address, person or organization, deleting and setting person addresses, picking parameter
 * values, and starting a KLADR edit. Clients never call it directly; they go through the Async
 * proxy, whose interface must mirror every method here.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.address.model.AddressMetadata;
import ru.ralvotec.abi.gateway.address.model.KladrEditResult;
import ru.ralvotec.abi.gateway.core.model.AddressValue;
import ru.ralvotec.abi.gateway.core.model.AddressValues;
import ru.ralvotec.abi.gateway.core.model.PersonAddressData;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * GWT appends this path to the module base URL, so the server servlet must be mapped to
 * AddressService.rpc for calls to arrive.
 */
@RemoteServiceRelativePath("AddressService.rpc")
public interface AddressService extends RemoteService {
	
	/**
	 * GWT.create only works in client code, so Async is null on the server and must only be used
	 * in client code.
	 */
	AddressServiceAsync Async = GWT.isClient() ? GWT.<AddressServiceAsync>create( AddressService.class ) : null;

	AddressValues getAddressInfo( String addressId );	

	void deletePersonAddress(String personId, String addressType);

	void setFactAddressEqualRegistration(String groupId, String equal);

	void setAddress(String module, String type,
			String id, String groupId);

	PersonAddressData getPersonAddressData(String personId, String registrationAddressType);

	AddressValues getPersonAddressInfo(String id, String groupId, String type);

	AddressValues getOrganizationsAddress(String organizationId);
	
	/**
	 * isShort is passed as a String here, while setParamProperty takes isShort as a boolean.
	 */
	RecordValue[] getParamValues(String isShort, String name, String filter);

	AddressValue setParamProperty( String id, String name, String value, String current,
						boolean isShort, boolean isCode, String groupId );

	AddressMetadata getParamPanelMetadata();

	/**
	 * The KLADR edit result comes back wrapped in StimateAsyncResponse rather than as a bare
	 * KladrEditResult.
	 */
	StimateAsyncResponse<KladrEditResult> editKladr(String addressId, int level, String fieldName);
}
