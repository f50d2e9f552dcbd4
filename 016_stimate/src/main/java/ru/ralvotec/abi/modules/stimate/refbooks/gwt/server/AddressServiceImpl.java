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

/**
 * RPC endpoint for address editing; every method passes its arguments straight to AddressGateway
 * and returns its result unchanged, so validation and errors come from the gateway.
 */
@Service
public class AddressServiceImpl extends BaseRpcServiceImpl implements AddressService {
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
     * The RPC name differs from the gateway method name; rename both sides together if the client
     * contract changes.
     */
    @Override
    public AddressMetadata getParamPanelMetadata() {
        return gateway.getParamMetadata();
    }

    @Override
    public RecordValue[] getParamValues(String fileName, String paramName, String longName) {
        return gateway.getParamValues(fileName, paramName, longName);
    }

    @Override
    public PersonAddressData getPersonAddressData(String id, String code) {
        return gateway.getPersonAddressData(id, code);
    }

    @Override
    public AddressValues getPersonAddressInfo(String id, String grpRef, String codeAddress) {
        return gateway.getPersonAddressInfo(id, grpRef, codeAddress);
    }

    @Override
    public void setAddress(String value, String id, String grpRef, String codeAddress) {
        gateway.setAddress(value, id, grpRef, codeAddress);
    }

    @Override
    public void setFactAddressEqualRegistration(String reference, String grpRef) {
        gateway.setFactAddressEqualRegistration(reference, grpRef);
    }

    /**
     * The three boolean and string flags are forwarded in the same order; swapping showInvalid and
     * fromShortFile compiles but changes behaviour.
     */
    @Override
    public AddressValue setParamProperty(String paramCode, String longName, String prop, String value, boolean showInvalid, boolean fromShortFile, String strcode) {
        return gateway.setParamProperty(paramCode, longName, prop, value, showInvalid, fromShortFile, strcode);
    }

    /**
     * Only starts the edit: the gateway call is the begin half of an async pair, so the response
     * carries a pending result the client must poll or complete rather than a finished
     * KladrEditResult.
     */
    @Override
    public StimateAsyncResponse<KladrEditResult> editKladr(String addressId, int level, String fieldName) {
        return gateway.beginEditKladr(addressId, level, fieldName);
    }


}
