/*
 * Builds table metadata for an organizations join table by merging two sources: the field names
 * the server returns for a GetFields command on organizations/HandleJoined, and a JSON template
 * bundled in this package whose file name is chosen by the object type. The server's list replaces
 * whatever fields the template holds. The merged metadata is then validated before it is returned.
 */
package ru.ralvotec.abi.gateway.impl.com.organizations;

import java.util.List;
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
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.impl.com.util.TableMetadataUtils;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.common.util.IoUtils;

@Service
public class OrganizationsGatewayImpl extends DefaultComGateway implements OrganizationsGateway {

    private final GsonBean gson;

    public OrganizationsGatewayImpl(GsonBean gson) {
        this.gson = gson;
    }

    @Override
    @DispatchGatewayRequiring
    public SimpleTableMetadata getOrganzationsJoinTableMetadata(int objType) {
        RpcRequest rpcRequest = new RpcRequest("organizations", "HandleJoined");
        rpcRequest.setCommand(new RpcCommand("GetFields"));

        rpcRequest.addParameter("ObjType", objType);

        // The Fields array is walked in server order, taking each element's Name attribute, and
        // that order becomes the column order of the metadata.
        StimateBinaryResponseObject response = StimateBinaryResponseReader.read(this.sendCommandInternal(rpcRequest).asNode()).result();
        StimateBinaryResponseArray fields = response.array("Fields");
        List<String> list = StreamSupport.stream(Spliterators.spliteratorUnknownSize(fields.iterator(), Spliterator.ORDERED), false)
                .map(i -> i.attr("Name").string())
                .collect(Collectors.toList());

        // For objType 5 the template read is OrganzationsJoinTableMetadata-5.json from this
        // package, so each object type served here needs its own resource file.
        SimpleTableMetadata metadata = gson.read(new StimateResponse(IoUtils.getPackageRelatedResourceAsString(getClass(), "OrganzationsJoinTableMetadata-" + objType + ".json"))).result().to(SimpleTableMetadata.class);
        metadata.setFields(list.toArray(new String[0]));

        TableMetadataUtils.validate(metadata);

        return metadata;
    }
}
