/*
 * Reads and writes entries of a hierarchical registry over the RPC calls inherited from
 * DefaultComGateway. Value lookup first lists the parent folder to confirm the entry exists and to
 * learn its data type. It then fetches the entry's stream by path and converts the bytes to a
 * string using that type. Classifier lookup searches the folders under a fixed root and then
 * reuses value lookup. The other methods each send one request: ID-addressed raw reads, writes,
 * node export and import (bytes Base64-encoded into RCDATA), and grid metadata that joins a
 * bundled JSON layout with field names from the server.
 */
package ru.ralvotec.abi.gateway.impl.com.registry;

import com.google.gson.JsonObject;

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
import ru.ralvotec.abi.gateway.impl.com.util.TableMetadataUtils;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.registry.RegistryGateway;
import ru.ralvotec.abi.gateway.registry.exception.RegEntryNotFoundException;
import ru.ralvotec.abi.gateway.registry.model.RegEntryItem;
import ru.ralvotec.abi.gateway.registry.model.utils.RegEntryValueDataTypeUtils;
import ru.ralvotec.common.util.Base64;
import ru.ralvotec.common.util.IoUtils;

@SuppressWarnings("SpellCheckingInspection")
@Service
public class ComRegistryGateway extends DefaultComGateway implements RegistryGateway {

    private static final String CLASSIFIERS_REG_PATH = "Конфигурация\\Классификаторы";

    /**
     * Получение значения параметра в реестре
     */
    @Override
    @DispatchGatewayRequiring
    public String getRegEntryValue(String registryModule, String path) throws RegEntryNotFoundException {

        // Проверяем наличие узла
        String entryPath = path.substring(0, path.lastIndexOf("\\"));
        // For path A\B\Timeout, entryPath becomes A\B and entryName becomes Timeout; a path with
        // no backslash gives lastIndexOf -1, and the substring on the previous line throws
        // StringIndexOutOfBoundsException.
        String entryName = path.substring(path.lastIndexOf("\\")+1);

        // The listing is needed even though the value is fetched separately: only it carries the
        // DataType that decides how the raw bytes are turned into text. The name match is exact
        // and case-sensitive.
        List<RegEntryItem> items = getRegEntryChildItems(registryModule, entryPath);
        RegEntryItem item = items.stream().filter(i-> i.getName().equals(entryName)).findFirst().orElse(null);

        if(item == null) {
            throw new RegEntryNotFoundException("Параметр реестра [" + path + "] не найден");
        }

        // The stream is requested by the full path, not by an ID, and only after the existence
        // check has passed.
        StimateResponse response = invokeHandleRequestRaw(registryModule + "~GetFileStream", "Path", path);
        return RegEntryValueDataTypeUtils.convertInfoToString(
                item.getDataType(),
                response.readBinary().result().getNode().getData()
        );
    }

    /**
     * Получение значения параметра в реестре.
     */
    @Override
    @DispatchGatewayRequiring
    public String getClassifierEntryValue(String registryModule, String classifierName, String paramName) throws RegEntryNotFoundException {

        // The search always starts at the classifiers root, so a classifier outside that subtree
        // is reported as not found.
        final String path = CLASSIFIERS_REG_PATH;

        // Ищем классификатор в дереве
        RegEntryItem item = this.findRegEntryItemInSubTree(registryModule, path, classifierName);
        if (item != null) {
            // The found item's path already includes the classifier folder, so getRegEntryValue
            // lists that folder and looks up paramName inside it.
            return getRegEntryValue(registryModule, item.getPath() + "\\" + paramName);
        } else {
            throw new RegEntryNotFoundException("Классификатор с именем [" + classifierName + "] не найден!");
        }
    }

    /**
     * Получение свойств узла.
     */
    private List<RegEntryItem> getRegEntryChildItems(String registryModule, String entryPath) {

        // The registryModule is sent as the Type parameter of the stmport call rather than as the
        // RPC module, and the Mask limits the listing to names matching *.cll.
        RpcRequest dataTypeRequest = new RpcRequest("stmport", "GetStorageItems");
        dataTypeRequest.addParameter("Path", entryPath);
        dataTypeRequest.addParameter("Mask", "*.cll");
        dataTypeRequest.addParameter("Type", registryModule);

        StimateResponse response = sendCommandInternal( dataTypeRequest );
        StimateBinaryResponseArray array = response.readBinary().result().array("Result");

        // Each array element becomes one RegEntryItem whose path is entryPath plus a backslash and
        // its FileName. A DataType that is not numeric makes Integer.valueOf throw
        // NumberFormatException, and a missing DataType gives null. An item counts as a leaf
        // exactly when it has no IsFolder attribute.
        List<RegEntryItem> result = StreamSupport.stream(Spliterators.spliteratorUnknownSize(array.iterator(), Spliterator.ORDERED), false).map(
                i-> {
                    String name = i.attr("FileName").string();
                    Integer dataType = i.hasAttr("DataType") ? Integer.valueOf(i.attr("DataType").string()) : null;
                    return new RegEntryItem(entryPath + "\\" + name, name, dataType, !i.hasAttr("IsFolder"));
                }

        ).collect(Collectors.toList());

        return result;
    }

    /**
     * Поиск свойства с именем name в поддереве path.
     */
    private RegEntryItem findRegEntryItemInSubTree(String registryModule, String path, String name) {

        // Получаем дочерние узла
        List<RegEntryItem> childItems = getRegEntryChildItems(registryModule, path);
        if (childItems != null) {
            // Если в дочерних узлах есть искомый узел - вернем его
            for (RegEntryItem item : childItems) {
                // The whole level is scanned before any descent, so a match directly in this
                // folder wins over an equally named item deeper in an earlier subfolder.
                if (name.equals(item.getName())) {
                    return item;
                }
            }

            // Рекурсивно ищем в дочерних узлах
            for (RegEntryItem item : childItems) {
                // Descent happens only into items for which isLeaf() is false, that is items
                // flagged with IsFolder.
                if (!item.isLeaf()) {
                    // Each descent sends one more GetStorageItems request, so the number of calls
                    // grows with the number of folders visited before a match.
                    RegEntryItem childItem = findRegEntryItemInSubTree(registryModule, path + "\\" + item.getName(), name);
                    if (childItem != null) {
                        return childItem;
                    }
                }
            }
        }
        // Null is returned only after every folder in the subtree has been searched without a
        // match.
        return null;
    }

    @Override
    @DispatchGatewayRequiring
    public String getClassifierName(String objType) {
        // The classifier's display name is the Title attribute of the clsbook dialog parameters
        // for objType; the other flags are sent as zero.
        RpcRequest request = new RpcRequest("clsbook", "GetDialogParams");
        request.addParameter("OnlyView", 0);
        request.addParameter("ObjType", objType);
        request.addParameter("ObjRef", 0);
        request.addParameter("MultiSel", 0);
        return sendCommandInternal( request ).readBinary().result().attr("Title").string();
    }

    @Override
    @DispatchGatewayRequiring
    public SimpleTableMetadata getRegEntryGridMetadata() {
        // Field names come from the cfgregs GetFields command for group 0, and their order in the
        // response is kept.
        RpcRequest rpcRequest = new RpcRequest("cfgregs", "HandleTable");
        rpcRequest.addParameter("GroupID", "0");
        rpcRequest.setCommand(new RpcCommand("GetFields"));

        StimateBinaryResponseArray array = StimateBinaryResponseReader.read(
                sendCommandInternal( rpcRequest ).asNode()
        ).result().array("Fields");

        List<String> result = StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(array.iterator(), Spliterator.ORDERED), false
        ).map(
                i-> i.attr("Name").string()
        ).collect(Collectors.toList());

        // The bundled layout is resolved relative to this class; its field list is replaced by the
        // server's before validation, so validate checks the server fields against the rest of the
        // layout.
        SimpleTableMetadata metadata = gson.read(new StimateResponse(
                IoUtils.getClassRelatedResourceAsString(ComRegistryGateway.class, "-gridMetadata-regentry.json")
        )).result().to(SimpleTableMetadata.class);
        metadata.setFields(result.toArray(new String[0]));
        TableMetadataUtils.validate(metadata);

        return metadata;
    }

    @Override
    @DispatchGatewayRequiring
    public void saveRegEntryValue(String registryModule, String id, byte[] infoData) {
        JsonObject content = new JsonObject();
        // A null array is sent as an empty RCDATA string rather than leaving the property out.
        content.addProperty("RCDATA", infoData == null ? "" : Base64.encode(infoData));
        invokeHandleRequestRaw(registryModule + "~PutFileStream", "ID", id, "content", content);
    }

    @Override
    @DispatchGatewayRequiring
    public byte[] getRegEntryRawValue(String registryModule, String id) {
        // Unlike getRegEntryValue, this read addresses the entry by ID, calls the module directly,
        // and returns the bytes without any data type conversion.
        RpcRequest rpcRequest = new RpcRequest(registryModule, "GetFileStream");
        rpcRequest.addParameter("ID", id);

        StimateResponse response = sendCommandInternal(rpcRequest);
        return  response.readBinary().result().getNode().getData();
    }

    @Override
    @DispatchGatewayRequiring
    public byte[] exportRegistryNode(String registryModule, String nodeId) {
        // The exported bytes are the node data of the SaveConfigNodes response, which
        // importRegistryNode sends back as RCDATA to LoadConfigNodes.
        RpcRequest rpcRequest = new RpcRequest(registryModule, "SaveConfigNodes");
        rpcRequest.addParameter("NodeID", nodeId);

        StimateResponse response = sendCommandInternal(rpcRequest);
        return  response.readBinary().result().getNode().getData();
    }

    @Override
    @DispatchGatewayRequiring
    public void importRegistryNode(String registryModule, byte[] data) {
        JsonObject content = new JsonObject();
        content.addProperty("RCDATA", data == null ? "" : Base64.encode(data));

        invokeHandleRequestRaw(registryModule + "~LoadConfigNodes", "content", content);
    }
}
