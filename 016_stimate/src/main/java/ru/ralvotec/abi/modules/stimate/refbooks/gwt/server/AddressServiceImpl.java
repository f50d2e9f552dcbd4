/*
 * Exposes address operations to the GWT client as a Spring service, passing each call straight to
 * the injected AddressGateway and returning its result unchanged. No state is kept between calls;
 * each method depends only on its arguments and the gateway.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.address.AddressGateway;
import ru.ralvotec.abi.gateway.address.model.AddressMetadata;
import ru.ralvotec.abi.gateway.address.model.KladrEditResult;
import ru.ralvotec.abi.gateway.core.model.AddressValue;
import ru.ralvotec.abi.gateway.core.model.AddressValues;
import ru.ralvotec.abi.gateway.core.model.PersonAddressData;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.AddressService;

@Service
public class AddressServiceImpl extends BaseRpcServiceImpl implements AddressService {
    /**
     * Filled by Spring field injection, so it is null until the bean is built; calling methods on
     * an instance created with new would fail.
     */
    @Autowired
    private AddressGateway gateway;

    @Override
    public void deletePersonAddress(String grpRef, String codeAddress) {
        gateway.deletePersonAddress(grpRef, codeAddress);
    }

    @Override
    public AddressValues getAddressInfo(String address) {
        return gateway.getAddressInfo(address);
    }

    @Override
    public AddressValues getOrganizationsAddress(String organizationsId) {
        return gateway.getOrganizationsAddress(organizationsId);
    }

    /**
     * The client-facing name differs from the gateway method, getParamMetadata, so renaming either
     * side needs both ends checked.
     */
    @Override
    public AddressMetadata getParamPanelMetadata() {
        return gateway.getParamMetadata();
    }

    @Override
    public RecordValue[] getParamValues(String isShort, String name, String filter) {
        return gateway.getParamValues(isShort, name, filter);
    }

    @Override
    public PersonAddressData getPersonAddressData(String id, String code) {
        return gateway.getPersonAddressData(id, code);
    }

    @Override
    public AddressValues getPersonAddressInfo(String id, String groupId, String type) {
        return gateway.getPersonAddressInfo(id, groupId, type);
    }

    @Override
    public void setAddress(String module, String type, String id, String groupId) {
        gateway.setAddress(module, type, id, groupId);
    }

    @Override
    public void setFactAddressEqualRegistration(String groupId, String equal) {
        gateway.setFactAddressEqualRegistration(groupId, equal);
    }

    /**
     * The isShort and isCode flags and the current value go to the gateway unchanged; the returned
     * AddressValue is whatever the gateway builds for the changed parameter.
     */
    @Override
    public AddressValue setParamProperty(String id, String name, String value, String current, boolean isShort, boolean isCode, String groupId) {
        return gateway.setParamProperty(id, name, value, current, isShort, isCode, groupId);
    }

    /**
     * Starts an asynchronous KLADR edit through beginEditKladr and returns its pending response at
     * once, so the client gets a StimateAsyncResponse handle rather than a finished
     * KladrEditResult.
     */
    @Override
    public StimateAsyncResponse<KladrEditResult> editKladr(String addressId, int level, String fieldName) {
        return gateway.beginEditKladr(addressId, level, fieldName);
    }


}
