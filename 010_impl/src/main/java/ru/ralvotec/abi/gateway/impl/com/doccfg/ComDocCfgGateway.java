/*
 * Wraps the remote doccfg handlers: data types and their modules, object field metadata merged
 * with bundled JSON grid definitions, prefix-filtered item lists, per-document configuration
 * properties, and document info. Some requests go through invokeHandleRequestRaw with name/value
 * parameters and others through RpcRequest objects sent by sendCommandInternal. Each response is
 * read as a binary node tree. Several lists arrive as node attributes, where the attribute name is
 * the display text and its numeric value is the id, and these become RecordValue pairs.
 * getMetadata and getDocCfgPropertiesGridMetadata also read grid layouts from JSON resources found
 * next to this class.
 */
package ru.ralvotec.abi.gateway.impl.com.doccfg;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.doccfg.DocCfgGateway;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentConfigProperty;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentInfo;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.impl.com.util.TableMetadataUtils;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.util.IoUtils;

@Service
public class ComDocCfgGateway extends DefaultComGateway implements DocCfgGateway {

    @DispatchGatewayRequiring
    @Override
    public Map<Integer, String> getAllDataTypes() {
        StimateResponse response = invokeHandleRequestRaw("doccfg~GetDocFieldTypes");
        StimateBinaryResponseReader binary = response.readBinary();
        StimateBinaryResponseObject binaryResult = binary.result();
        StimateBinaryResponseObject items = binaryResult.object("items");
        Node itemsNode = items.getNode();

        // A missing items node gives null rather than an empty map.
        if (itemsNode == null) {
            return null;
        }
        List<Map.Entry<String, Long>> rawAttributes = itemsNode.getRawAttributes();
        // Each attribute becomes a RecordValue whose id is its numeric value as a string (null if
        // absent) and whose text is the attribute name.
        List<RecordValue> values =
                rawAttributes.stream()
                        .map(e -> new RecordValue(e.getValue() == null ? null : e.getValue().toString(),
                                e.getKey()))
                        .collect(Collectors.toList());

        // Entries without an id or text are dropped and equal records are merged. Ids are parsed
        // back to Integer, and when two texts share an id the first one is kept. Collectors.toMap
        // guarantees no key order.
        Map<Integer, String> result =
                values.stream()
                        .filter(r -> r.getId() != null && r.getText() != null)
                        .distinct()
                        .collect(
                                Collectors.toMap(
                                        r -> Integer.valueOf(r.getId()),
                                        r -> r.getText(),
                                        (a, b) -> a)
                        );

        return result;
    }

    @DispatchGatewayRequiring
    @Override
    public List<String> getDataTypeModules(int dataTypeId) {
        StimateResponse response =
                invokeHandleRequestRaw("doccfg~GetDocFieldTypeModules", "DataType", dataTypeId);
        // Uses the same attribute-to-RecordValue conversion as getAllDataTypes, but returns only
        // the texts, in attribute order; the ids are discarded.
        List<RecordValue> values =
                response.readBinary().result().object("items").getNode().getRawAttributes().stream()
                        .map(e -> new RecordValue(e.getValue() == null ? null : e.getValue().toString(), e.getKey()))
                        .collect(Collectors.toList());

        return values.stream().map(r -> r.getText()).collect(Collectors.toList());
    }

    @DispatchGatewayRequiring
    @Override
    public SimpleTableMetadata getMetadata(String objType) {
        // GetFields on HandleRecords, filtered by ObjType, returns a Fields array, and the Name of
        // each entry is collected in order.
        RpcRequest rpcRequest = new RpcRequest("doccfg", "HandleRecords");
        rpcRequest.setCommand(new RpcCommand("GetFields"));
        rpcRequest.getParameters().put("ObjType", objType);

        StimateBinaryResponseArray array =
                StimateBinaryResponseReader.read(sendCommandInternal(rpcRequest).asNode()).result().array("Fields");
        List<String> result =
                StreamSupport.stream(Spliterators.spliteratorUnknownSize(array.iterator(), Spliterator.ORDERED), false)
                        .map(i -> i.attr("Name").string())
                        .collect(Collectors.toList());

        // The grid layout comes from a resource named by the object type; for "X" it is
        // "-gridMetadata-X.json", looked up through ComDocCfgGateway. Its field list is then
        // replaced by the names from the server before validation.
        SimpleTableMetadata metadata =
                gson.read(
                        new StimateResponse(
                                IoUtils.getClassRelatedResourceAsString(
                                        ComDocCfgGateway.class, "-gridMetadata-" + objType + ".json")))
                        .result()
                        .to(SimpleTableMetadata.class);
        metadata.setFields(result.toArray(new String[] {}));
        TableMetadataUtils.validate((BaseTableMetadata) metadata);
        return metadata;
    }

    @Override
    public GridMetadata getDocCfgPropertiesGridMetadata() {
        // Reads only the bundled "-gridMetadata-doccfg.json" resource and makes no remote call.
        return gson.read(
                new StimateResponse(
                        IoUtils.getClassRelatedResourceAsString(
                                ComDocCfgGateway.class, "-gridMetadata-doccfg.json")))
                .result()
                .to(GridMetadata.class);
    }

    @DispatchGatewayRequiring
    @Override
    public RecordValue[] getRecordValuesFromAttributes(RpcRequest request, String prefix) {
        List<RecordValue> recordValues = new ArrayList<>();
        StimateBinaryResponseObject resp = StimateBinaryResponseReader.read(sendCommandInternal(request).asNode()).result();
        // Without an Items node the result is an empty array, not null.
        if (resp.object("Items").exists()) {
            // The prefix is lowercased once and each text is lowercased before comparing, so
            // matching ignores case: "Ab" matches "abc" and "ABD". A null prefix keeps every item.
            if (prefix != null) {
                prefix = prefix.toLowerCase();
            }
            for (Map.Entry<String, Long> rawAttr : resp.object("Items").getNode().getRawAttributes()) {
                String id = rawAttr.getValue().toString();
                String text = rawAttr.getKey();
                if (text != null && (prefix == null || text.toLowerCase().startsWith(prefix))) {
                    recordValues.add(new RecordValue(id, text));
                }
            }
        }

        return recordValues.toArray(new RecordValue[] {});
    }

    @DispatchGatewayRequiring
    @Override
    public DocumentConfigProperty[] getDocumentConfigProperies(String docCfgId) {
        StimateResponse response = invokeHandleRequestRaw("doccfg~GetDocCfgParams", "DocCfgID", docCfgId);
        Node n = response.readBinary().result().getNode();
        // Each child node is one property keyed by its node name. Only the first node with a given
        // name is kept, later ones are skipped, and the result follows node order.
        List<DocumentConfigProperty> result = new ArrayList<>(n.getNodes().size());
        Set<String> addedNodes = new HashSet<>();
        for (Node node : n.getNodes()) {
            if (addedNodes.contains(node.getName())) {
                continue;
            }
            addedNodes.add(node.getName());
            DocumentConfigProperty dcp = new DocumentConfigProperty();
            dcp.setPropertyId(node.getName());
            // The record's id comes from the node's Value attribute and its text from Text.
            dcp.setRecordValue(
                    new RecordValue(
                            node.getAttributeFirstValue("Value"), node.getAttributeFirstValue("Text")));
            result.add(dcp);
        }

        return result.toArray(new DocumentConfigProperty[] {});
    }

    @DispatchGatewayRequiring
    @Override
    public DocumentConfigProperty saveDocumentConfigProperty(
            String docCfgId, boolean textChanged, DocumentConfigProperty property) {
        RpcRequest request = new RpcRequest("doccfg", "SetDocCfgProperty");
        request.addParameter("DocCfgID", docCfgId);
        request.addParameter("FieldName", property.getPropertyId());

        // Exactly one of the two is sent: either the new text with TextChanged set to "1", or the
        // selected id as Value.
        if (textChanged) {
            request.addParameter("TextChanged", "1");
            request.addParameter("Text", property.getRecordValue().getText());
        } else {
            request.addParameter("Value", property.getRecordValue().getId());
        }

        StimateBinaryResponseObject result = sendCommandInternal(request).readBinary().result();

        // The given property is updated in place with the Value and Text returned by the server,
        // which may differ from what was sent.
        property.setRecordValue(
                new RecordValue(
                        result.getNode().getAttributeFirstValue("Value"),
                        result.getNode().getAttributeFirstValue("Text")));
        return property;
    }

    @DispatchGatewayRequiring
    @Override
    public DocumentInfo getDocumentInfo(String docId, String sectionId) {
        Preconditions.checkNotNull(docId);

        RpcRequest request = new RpcRequest("doccfg", "GetDocInfo");
        request.addParameter("DocID", docId);
        StimateBinaryResponseObject result = sendCommandInternal(request).readBinary().result();

        DocumentInfo info = new DocumentInfo();
        String docCfgId = result.attr("DocCfgID").string();

        // Without a DocCfgID an empty DocumentInfo is returned, with no document id set, rather
        // than null.
        if (Strings.isNullOrEmpty(docCfgId)) {
            return info;
        }

        info.setDocumentId(docId);
        info.setDocCfgId(docCfgId);

        String sections = result.attr("Sections").string();
        if (!Strings.isNullOrEmpty(sections)) {
            // Sections is split on commas with no trimming, so "A, B" yields " B". The requested
            // section is kept only if it appears exactly in the list; otherwise the section chosen
            // by Lists.firstNonNull is used. For "A,B", asking for "B" keeps B, and asking for "C"
            // falls back.
            List<String> sectionsList = Arrays.asList(sections.split(","));

            if (!Strings.isNullOrEmpty(sectionId) && sectionsList.contains(sectionId)) {
                info.setSectionId(sectionId);
            } else {
                info.setSectionId(Lists.firstNonNull(sectionsList));
            }
        }
        return info;
    }

}
