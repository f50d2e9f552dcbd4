/*
 * Supplies the choices for a workplace widget's workplaceId field through two gateway calls.
 * GetKeys fetches the record keys, and GetRecords uses them to load the records. From these it
 * builds a map of ID to WorkPlaceName and turns it into record values matched against the query.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.item.recordvaluesdatasource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources.RecordValuesDatasource;
import ru.ralvotec.abi.modules.stimate.utils.RecordValueUtils;

@Component
@Lazy
public class WorkplaceWidgetItemRecordValuesDatasource implements RecordValuesDatasource {

    private final StimateCommonGateway gateway;

    @Autowired
    public WorkplaceWidgetItemRecordValuesDatasource(StimateCommonGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public RecordValue[] getRecordValues(Integer id, String fieldName, String query) {
        // A null fieldName throws NullPointerException; every other field gets an empty array.
        if (fieldName.equals("workplaceId")) {
            RpcRequest request = new RpcRequest("config", "HandleRecords");

            request.setCommand(new RpcCommand("GetKeys"));
            request.addParameter("ObjType", 24047);
            // The Keys attribute of the first reply is passed back unchanged as content of the
            // second command.
            String keys = gateway.sendCommandReturnStringFromAttribute(request, null, "Keys");

            // The same request is reused with only its command replaced, so the ObjType parameter
            // carries over to GetRecords.
            request.setCommand(new RpcCommand("GetRecords"));
            request.getCommand().addContent("Keys", keys);
            RecordSet rs = gateway.sendCommandsWithResult(RecordSet.class, Arrays.asList(request), "RecordSet");

            Map<String, String> workplaces = new HashMap<>();
            for (Record r : rs.getRecords()) {
                // Each record gets the set's attribute list before its values are read by name.
                r.setAttributes(rs.getAttributes());
                // HashMap keeps the last name for a repeated ID, and its order is not defined.
                workplaces.put(r.get("ID").getText(), r.get("WorkPlaceName").getText());
            }
            return RecordValueUtils.createRecordValuesFromMap(workplaces, query);
        }
        return new RecordValue[0];
    }
}
