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
 * The servlet must be mapped to this path relative to the module base URL, or calls fail at
 * runtime.
 */
@RemoteServiceRelativePath("AddressService.rpc")
public interface AddressService extends RemoteService {
	
	/**
	 * On the server GWT.create is unavailable, so the proxy is created only in client code.
	 * Server-side code sees null here.
	 */
	AddressServiceAsync Async = GWT.isClient() ? GWT.<AddressServiceAsync>create( AddressService.class ) : null;

	AddressValues getAddressInfo( String addressId );	

	void deletePersonAddress(String personId, String addressType);

	void setFactAddressEqualRegistration(String personId, String value);

	/**
	 * Any change to a signature here must be mirrored in AddressServiceAsync, with a trailing
	 * AsyncCallback of the boxed return type.
	 */
	void setAddress(String personId, String registrationAddressType,
			String addressId, String choosedLevel);

	PersonAddressData getPersonAddressData(String personId, String registrationAddressType);

	AddressValues getPersonAddressInfo(String personId, String registrationAddressType, String selectedDate);

	AddressValues getOrganizationsAddress(String organizationId);
	
	RecordValue[] getParamValues(String refBookName, String columnName, String searchString);

	AddressValue setParamProperty( String refBookName, String paramName, String propertyName, String propertyValue,
						boolean isRequired, boolean isVisible, String paramComment );

	AddressMetadata getParamPanelMetadata();

	/**
	 * The result is wrapped in StimateAsyncResponse, so the client receives it as one typed
	 * response object rather than a bare KladrEditResult.
	 */
	StimateAsyncResponse<KladrEditResult> editKladr(String addressId, int level, String fieldName);
}
