/*
 * Handles address data for persons, organizations and generic objects by sending commands to
 * "address~", "persons~" and "organizations~" handlers, and mapping the binary replies into
 * address models. The parameter metadata is loaded from one of two bundled JSON resources, chosen
 * by a flag the server returns. beginEditKladr starts an asynchronous edit through an RpcRequest.
 * endEditKladr converts a reply Node into a KladrEditResult, building one field per child node and
 * one detail per attribute.
 */
package ru.ralvotec.abi.gateway.impl.com.address;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.address.AddressGateway;
import ru.ralvotec.abi.gateway.address.model.AddressMetadata;
import ru.ralvotec.abi.gateway.address.model.KladrEditResult;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.AddressValue;
import ru.ralvotec.abi.gateway.core.model.AddressValues;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.PersonAddressData;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.impl.com.json.StimateJsonResponseObject;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordValueArrayMapperUtils;
import ru.ralvotec.common.util.IoUtils;

@Service
public class ComAddressGateway extends DefaultComGateway implements AddressGateway {

    @Autowired
    private GsonBean gson;

    /**
     * Used by getAddressInfo and getOrganizationsAddress. The caption and id are always read from
     * the reply. The values array falls back to an empty array when the reply has no "values"
     * attribute, so the result never carries a null values array from this path.
     */
    private AddressValues handleResult(StimateResponse stimateResponse) {
        StimateBinaryResponseObject result = stimateResponse.readBinary().result();
        String caption = result.attr("caption").string();
        String id = result.attr("id").string();
        AddressValue[] values = new AddressValue[0];
        if (result.hasAttr("values")) {
            values = result.array("values").to(AddressValue[].class);
        }
        AddressValues addr = new AddressValues();
        addr.setCaption(caption);
        addr.setId(id);
        addr.setValues(values);
        return addr;
    }

    @DispatchGatewayRequiring
    @Override
    public void deletePersonAddress(String groupId, String type) {
        // The reply is discarded, and the address type is sent under the "index" name.
        invokeHandleRequestRaw("persons~PersonAddrDelete",
                "groupId", groupId,
                "index", type
        );
    }

    @DispatchGatewayRequiring
    @Override
    public AddressValues getAddressInfo(String objRef) {
        return handleResult(invokeHandleRequestRaw("address~getAddressInfo",
                "ObjRef", objRef
        ));
    }

    @DispatchGatewayRequiring
    @Override
    public AddressValues getOrganizationsAddress(String groupId) {
        return handleResult(invokeHandleRequestRaw("organizations~HandleAddress",
                "GroupId", groupId
        ));
    }

    @DispatchGatewayRequiring
    @Override
    public AddressMetadata getParamMetadata() {
        AddressMetadata params = new AddressMetadata();
        StimateResponse useKladrResponse = invokeHandleRequestRaw("address~GetAddressUseKladr");
        // Kladr use is true only when the "Result" attribute is exactly "1". Any other value, or a
        // missing attribute, gives false because "1".equals(null) is false.
        params.setUseKladr("1".equals(useKladrResponse.getBinary().asNode().getAttributeFirstValue("Result")));
        // The flag selects which bundled metadata file is read, for example
        // "-addressMetadata-kladr.json" when it is true.
        String postfix = params.isUseKladr() ? "-addressMetadata-kladr.json" : "-addressMetadata.json";
        String textResponse = IoUtils.getClassRelatedResourceAsString(ComAddressGateway.class, postfix);
        StimateResponse response = new StimateResponse(textResponse);
        StimateJsonResponseObject result = gson.read(response).result();
        ParamMetadata[] items = result.array("items").to(ParamMetadata[].class);
        params.setItems(items);
        return params;
    }

    @DispatchGatewayRequiring
    @Override
    public RecordValue[] getParamValues(String isShort, String name, String filter) {
        RecordValue[] rvs = new RecordValue[0];
        StimateBinaryResponseObject result = invokeHandleRequestRaw("address~GetParamValues", "IsShort", isShort, "Name", name).readBinary().result();
        // The attributes of the reply's "Items" node become RecordValues, which are then passed
        // through the caller's filter string.
        rvs = RecordValueArrayMapperUtils.fromNodeAttributes(result.object("Items").getNode());
        return RecordValueArrayMapperUtils.filter(rvs, filter);
    }

    @DispatchGatewayRequiring
    @Override
    public PersonAddressData getPersonAddressData(String groupId, String type) {
        return invokeHandleRequestRaw("persons~GetPersonAddr",
                "groupId", groupId,
                "index", type
        ).readBinary().result().to(PersonAddressData.class);
    }

    @DispatchGatewayRequiring
    @Override
    public AddressValues getPersonAddressInfo(String id, String groupId, String type) {
        // The id is sent under the "objRef" name, and the whole reply is mapped to AddressValues
        // without the empty-values default used in handleResult.
        return invokeHandleRequestRaw("persons~GetAddressInfo",
                "objRef", id,
                "groupId", groupId,
                "type", type
        ).readBinary().result().to(AddressValues.class);
    }

    @DispatchGatewayRequiring
    @Override
    public void setAddress(String module, String type, String id, String groupId) {
        List<Object> params = new ArrayList<>();
        params.add("id"); params.add(id);
        params.add("groupId"); params.add(groupId);
        // A null or empty type is sent as "0". For example, "" becomes "0", while "2" is sent
        // unchanged.
        params.add("type"); params.add(Strings.isNullOrEmpty(type) ? "0" : type);
        // The caller's module becomes the command prefix. For example, "persons" targets
        // "persons~SetAddress".
        invokeHandleRequestRaw(module + "~SetAddress", params);
    }

    @DispatchGatewayRequiring
    @Override
    public void setFactAddressEqualRegistration(String groupId, String equal) {
        invokeHandleRequestRaw("persons~PersonAddrMain",
                "groupId", groupId,
                "Checked", equal
        );
    }

    @DispatchGatewayRequiring
    @Override
    public AddressValue setParamProperty(String id, String name, String value, String current, boolean isShort, boolean isCode, String groupId) {
        // A null current or name throws NullPointerException before any request is built; the
        // other arguments may be null.
        Preconditions.checkNotNull(current);
        Preconditions.checkNotNull(name);
        List<Object> params = new ArrayList<>();
        params.add("Id"); params.add(id);
        params.add("Name"); params.add(name);
        params.add("Value"); params.add(value);
        params.add("Current"); params.add(current);
        // The booleans are sent as 1 or 0. Key names are sent exactly as written, including the
        // lowercase "isCode".
        params.add("IsShort"); params.add(isShort ? 1 : 0);
        params.add("isCode"); params.add(isCode ? 1 : 0);
        params.add("GroupId"); params.add(groupId);
        return invokeHandleRequestRaw("address~SetParamProperty", params.toArray()).readBinary().result().to(AddressValue.class);
    }

    @StimateAsync
    @DispatchGatewayRequiring
    @Override
    public StimateAsyncResponse<KladrEditResult> beginEditKladr(String addressId, int level, String fieldName) {
        // The edit is addressed to the "address" module under "AddressEditKladrObj" with ID, Level
        // and Name, and is sent with an empty context map.
        RpcRequest rpcRequest = new RpcRequest("address", "AddressEditKladrObj")
                .addParameter("ID", addressId)
                .addParameter("Level", level)
                .addParameter("Name", fieldName);
        return sendCommandInternalAsync(rpcRequest, Collections.emptyMap());
    }

    @DispatchGatewayRequiring
    private StimateAsyncResponse<KladrEditResult> endEditKladr(Node r, StimateAsyncCallContext ctx) {
        KladrEditResult result = new KladrEditResult();
        String edited = r.getAttributeFirstValue("Result");
        // The edit counts as done only when the "Result" attribute equals "1".
        result.setEdited("1".equals(edited));
        // Each child node becomes a field named after that node.
        List<KladrEditResult.KladrField> fields = new ArrayList<>(r.getNodes().size());
        for (Node node : r.getNodes()) {
            KladrEditResult.KladrField field = new KladrEditResult.KladrField();
            field.setName(node.getName());
            List<KladrEditResult.KladrFieldDetail> details = new ArrayList<>(node.getAttributes().size());
            for (Map.Entry<String, Collection<String>> en : node.getAttributes().entrySet()) {
                KladrEditResult.KladrFieldDetail detail = new KladrEditResult.KladrFieldDetail();
                detail.setName(en.getKey());
                // Each attribute becomes a detail holding the attribute's first value, or "" when
                // its value collection is empty. For example, an attribute "code" with values
                // ["77", "78"] gives the detail code = "77".
                detail.setValue(Iterables.getFirst(en.getValue(), ""));
                details.add(detail);
            }
            field.setDetails(details.toArray(new KladrEditResult.KladrFieldDetail[0]));
            fields.add(field);
        }
        result.setFields(fields.toArray(new KladrEditResult.KladrField[0]));
        // The assembled result is wrapped into an asynchronous response by the inherited helper.
        return createStimateAsyncResponse(result);
    }
}
