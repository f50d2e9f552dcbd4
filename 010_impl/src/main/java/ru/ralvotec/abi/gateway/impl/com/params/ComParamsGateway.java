/*
 * Serves parameter data through two calls to the params module of the server. The first asks for
 * the field list of parameter records and overlays it on a JSON grid template stored alongside
 * this class, so the server decides the columns. The second fetches the catalogue of parameter
 * data types as id and name pairs and narrows it by a case-insensitive name prefix.
 */
package ru.ralvotec.abi.gateway.impl.com.params;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.impl.com.util.TableMetadataUtils;
import ru.ralvotec.abi.gateway.params.ParamsGateway;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.common.util.IoUtils;

@Service
public class ComParamsGateway extends DefaultComGateway implements ParamsGateway {
    @DispatchGatewayRequiring
    public SimpleTableMetadata getParamValuesGridMetadata() {

        final RpcRequest rpcRequest = new RpcRequest("params", "HandleRecords");
        rpcRequest.setCommand(new RpcCommand("GetFields"));

        // Field names are collected in the order the server lists them and then overwrite the
        // template's fields, so the grid columns follow the server rather than the resource file.
        StimateBinaryResponseObject responseObject = StimateBinaryResponseReader.read(this.sendCommandInternal(rpcRequest).asNode()).result();
        final StimateBinaryResponseArray fields = responseObject.array("Fields");
        final List<String> fieldsList = StreamSupport.stream(Spliterators.spliteratorUnknownSize(fields.iterator(), Spliterator.ORDERED), false).map(i -> i.attr("Name").string()).collect(Collectors.toList());

        final SimpleTableMetadata metadata = gson.read(new StimateResponse(IoUtils.getClassRelatedResourceAsString(this.getClass(), "-gridMetadata-params.json"))).result().to(SimpleTableMetadata.class);
        metadata.setFields(fieldsList.toArray(new String[0]));

        TableMetadataUtils.validate(metadata);

        return metadata;

    }

    @DispatchGatewayRequiring
    public RecordValue[] getParamDataTypes(String filter) {
        final RpcRequest request = new RpcRequest("params", "GetParamDataTypes");
        final List<RecordValue> recordValues = new ArrayList<>();
        final StimateBinaryResponseObject resp = StimateBinaryResponseReader.read(sendCommandInternal(request).asNode()).result();
        // When the response has no Items object the method returns an empty array instead of
        // failing.
        if (resp.object("Items").exists()) {
            // The filter is lowered once here and each name is lowered per entry, so a filter of
            // "Str" becomes "str" and matches "String" or "STRUCT". A null filter keeps every
            // entry whose name is not null.
            if (filter != null) {
                filter = filter.toLowerCase();
            }
            // Each raw attribute carries the type name as its key and the numeric id as its value,
            // and the id is turned into a string for the RecordValue.
            for (Map.Entry<String, Long> rawAttr : resp.object("Items").getNode().getRawAttributes()) {
                String id = rawAttr.getValue().toString();
                String text = rawAttr.getKey();
                if (text != null && (filter == null || text.toLowerCase().startsWith(filter))) {
                    recordValues.add(new RecordValue(id, text));
                }
            }
        }
        return recordValues.toArray(new RecordValue[0]);
    }
}
