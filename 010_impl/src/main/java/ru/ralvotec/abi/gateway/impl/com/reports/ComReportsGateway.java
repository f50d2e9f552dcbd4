/*
 * Backs the report settings screens with four operations: listing parameter modules, building grid
 * metadata, reading a report's settings, and saving them. Settings are read as child nodes of a
 * binary response and written back as flat request parameters. Both directions split properties by
 * REPORT_SETTINGS_SIMPLE_FIELDS, where simple ones carry only text and the rest an identifier.
 * Grid metadata starts from a bundled JSON file chosen by grid name; for every grid except
 * Settings, its field names are replaced by those the server returns.
 */
package ru.ralvotec.abi.gateway.impl.com.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.impl.com.json.StimateJsonResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.reports.ReportsGateway;
import ru.ralvotec.abi.gateway.reports.model.ReportSetting;
import ru.ralvotec.abi.gateway.reports.model.ReportsGridName;
import ru.ralvotec.abi.gateway.shared.RecordValueArrayMapperUtils;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.util.IoUtils;

@SuppressWarnings("SpellCheckingInspection")
@Service
public class ComReportsGateway extends DefaultComGateway implements ReportsGateway {

    /**
     * The same list drives both getReportSettings and saveReportSettings, so adding a name here
     * changes how that property is both read and written.
     */
    private static final List<String> REPORT_SETTINGS_SIMPLE_FIELDS = Arrays.asList(
            "Name", "Title", "ShortName", "OrderNo", "HelpContext", "ImageIndex", "CfgID"
    );

    @Override
    @DispatchGatewayRequiring
    public RecordValue[] getParamModules() {

        List<RecordValue> rvs = new ArrayList<>();

        // Items arrive as an object keyed item0, item1 and so on; the loop stops at the first
        // missing index, so with keys item0, item1 and item3 only two values are returned.
        StimateJsonResponseObject result = gson.read(invokeHandleRequest("reports~GetParamModules")).result();
        if (result.has("items")) {
            StimateJsonResponseObject items = result.object("items");
            int i=0;
            String itemName = String.format("item%s", i);
            while (items.has(itemName)) {
                StimateJsonResponseObject item = items.object(itemName);
                RecordValue rv = item.to(RecordValue.class);
                rvs.add(rv);
                i++;
                itemName = String.format("item%s", i);
            }
        }

        RecordValue[] values = rvs.toArray(new RecordValue[0]);
        // Keys are made unique only after every item has been collected, so the whole array is
        // processed at once.
        RecordValueArrayMapperUtils.makeUniqueKeys(values, RecordValueArrayMapperUtils.KeyType.INC);

        return values;
    }

    @Override
    @DispatchGatewayRequiring
    public SimpleTableMetadata getReportGridMetadata(ReportsGridName reportsGridName) {
        // The resource name is built from the enum constant, e.g. Tools gives
        // -reportToolsGridMetadata.json; a missing file fails here before any server call.
        SimpleTableMetadata metadata = gson.read(new StimateResponse(
                IoUtils.getClassRelatedResourceAsString(ComReportsGateway.class, String.format("-report%sGridMetadata.json", reportsGridName.name()) )
        )).result().to(SimpleTableMetadata.class);

        // The Settings grid keeps the fields from its JSON file, and no request is sent for it.
        if(reportsGridName != ReportsGridName.Settings) {
            RpcRequest rpcRequest = new RpcRequest("reports", "HandleRecords");
            rpcRequest.setCommand(new RpcCommand("GetFields"));

            String objType;
            // Only Tools and PublicResources map to an ObjType (1 and 2); any other constant
            // except Settings throws, so a new grid name needs its own branch here.
            if(reportsGridName == ReportsGridName.Tools) {
                objType = "1";
            }else if(reportsGridName == ReportsGridName.PublicResources) {
                objType = "2";
            }else {
                throw new RuntimeException(String.format("Невозможно определить objType для таблицы %s интерфейса \"Настройки отчета\"", reportsGridName.name()));
            }
            rpcRequest.getParameters().put("ObjType", objType);

            StimateBinaryResponseArray array = StimateBinaryResponseReader.read(
                    sendCommandInternal( rpcRequest ).asNode()
            ).result().array("Fields");
            // Field names in response order replace the fields read from the JSON file.
            List<String> result = Lists.map(
                    array,
                    (i)-> i.attr("Name").string()
            );
            metadata.setFields(result.toArray(new String[0]));
        }

        return metadata;
    }

    @Override
    @DispatchGatewayRequiring
    public ReportSetting[] getReportSettings(String reportId) {
        StimateResponse response = invokeHandleRequestRaw("reports~GetReportSettings", "ID", reportId);
        // Each child node of the result is one property, and the node's name becomes the property
        // id.
        Node n = response.readBinary().result().getNode();

        List<ReportSetting> result = new ArrayList<>(n.getNodes().size());
        for(Node node : n.getNodes()) {
            ReportSetting s = new ReportSetting();
            s.setPropertyId(node.getName());
            if(REPORT_SETTINGS_SIMPLE_FIELDS.contains(node.getName())) {
                // Simple fields get no id, and their Value becomes the text; other fields take
                // Value as the id and Text as the display text. Only the first value of each
                // attribute is read.
                s.setRecordValue(new RecordValue(null, node.getAttributeFirstValue("Value")));
            }else {
                s.setRecordValue(new RecordValue(node.getAttributeFirstValue("Value"), node.getAttributeFirstValue("Text")));
            }
            result.add(s);
        }
        return result.toArray(new ReportSetting[0]);
    }

    @Override
    @DispatchGatewayRequiring
    public void saveReportSettings(String reportId, ReportSetting[] reportSettings) {
        RpcRequest request = new RpcRequest("reports", "SetParamValues");
        request.addParameter("ID", reportId);

        // Для простых полей передается текст, для остальных - идентификатор значения
        for (ReportSetting rs : reportSettings) {
            // This mirrors the read split: simple fields send back the text that came from Value,
            // and the others send back the id.
            if(REPORT_SETTINGS_SIMPLE_FIELDS.contains(rs.getPropertyId())) {
                request.addParameter(rs.getPropertyId(), rs.getRecordValue().getText());
            }else{
                request.addParameter(rs.getPropertyId(), rs.getRecordValue().getId());
            }
        }

        // Ответ читается, но его содержимое не используется
        sendCommandInternal(request).readBinary().result();
    }
}
