/*
 * Builds reference-book table metadata for a tariff section by combining a grid layout read from a
 * bundled JSON resource with field lists fetched live from the gateway. getTableMetadata reads the
 * resource and takes the top-level grid from it. It then walks each detail item, and items that
 * carry columns get their own grid and field list for that item's objType. getFields sends a
 * GetFields command through "tariff~HandleTable" and decodes the "fields" object, and
 * getFieldNames keeps only the names.
 */
package ru.ralvotec.abi.gateway.impl.com.tarification;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.json.StimateJsonResponseObject;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.refbook.model.FieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookDetailMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.tarification.TarificationGateway;
import ru.ralvotec.common.util.IoUtils;

@Service
public class ComTarificationGateway extends BaseComGatewayImpl implements TarificationGateway {

    @Autowired
    private GsonBean gson;

    @DispatchGatewayRequiring
    private FieldMetadata[] getFields(String objtype, String sectionId) {
        Preconditions.checkNotNull(sectionId);
        List<Object> requestParams = new ArrayList();
        if (!Strings.isNullOrEmpty(objtype)) {
            requestParams.add("objtype");
            requestParams.add(objtype);
        }
        requestParams.add("sectionId");
        requestParams.add(sectionId);
        JsonObject content = new JsonObject();
        content.add("command", new JsonPrimitive("GetFields"));
        requestParams.add("content");
        requestParams.add(content);
        StimateResponse response = invokeHandleRequestRaw("tariff~HandleTable", requestParams);
        return response.readBinary().result().object("fields").to(FieldMetadata[].class);
    }

    /**
     * Keeps the input order, so names line up index by index with the metadata array; an empty
     * array gives an empty array.
     */
    private String[] getFieldNames(FieldMetadata[] fieldMetadatas) {
        String[] fieldNames = new String[fieldMetadatas.length];
        for (int i = 0; i < fieldMetadatas.length; i++) {
            fieldNames[i] = fieldMetadatas[i].getName();
        }
        return fieldNames;
    }

    @Override
    @DispatchGatewayRequiring
    public RefBookMetadata getTableMetadata(String sectionId) {
        RefBookMetadata metadata = new RefBookMetadata();
        // Only the field lists come from the gateway. The grid layout and the list of detail tabs
        // are fixed by the resource loaded relative to this class.
        StimateJsonResponseObject result = gson.read(new StimateResponse(IoUtils.getClassRelatedResourceAsString(ComTarificationGateway.class, "-tableMetadata.json"))).result();
        metadata.setGrid(result.to(GridMetadata.class));
        // Passing null for objtype makes getFields omit the objtype pair entirely.
        metadata.setFields(getFieldNames(getFields(null, sectionId)));
        StimateJsonResponseObject jDetails = result.object("details");
        List<RefBookDetailMetadata> details = new ArrayList();
        for (StimateJsonResponseObject jsonTab : jDetails.array("items")) {
            RefBookDetailMetadata detail = new RefBookDetailMetadata();
            detail.setModule(jsonTab.string("module"));
            detail.setToken(jsonTab.string("token"));
            detail.setCaption(jsonTab.string("caption"));
            // Items without "columns" keep only module, token and caption, and cost no request.
            // Each item with columns triggers one more GetFields call, using objType taken from
            // its "params" object.
            if (jsonTab.has("columns")) {
                detail.setObjType(jsonTab.object("params").string("objType"));
                detail.setGrid(jsonTab.to(GridMetadata.class));
                detail.setFields(getFieldNames(getFields(detail.getObjType(), sectionId)));
            }
            details.add(detail);
        }
        metadata.setDetails(details.toArray(new RefBookDetailMetadata[0]));
        return metadata;
    }
}
