/*
 * Supplies the values a user can pick for widget config fields. programId gets the program list
 * from ProgramService, docCfgId gets the documents gateway's answer, filtered by the query, and
 * any other field gets an empty array.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.item.recordvaluesdatasource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.doccfg.DocCfgGateway;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources.RecordValuesDatasource;
import ru.ralvotec.abi.modules.stimate.config.service.ProgramService;

@Component
@Lazy
public class WidgetConfigItemRecordValuesDatasource implements RecordValuesDatasource {

    private final ProgramService programService;
    private final DocCfgGateway docCfgGateway;

    @Autowired
    public WidgetConfigItemRecordValuesDatasource(ProgramService programService, DocCfgGateway docCfgGateway) {
        this.programService = programService;
        this.docCfgGateway = docCfgGateway;
    }

    @Override
    public RecordValue[] getRecordValues(Integer id, String fieldName, String query) {
        // Switching on a null fieldName throws NullPointerException.
        switch (fieldName) {
            case "programId":
                return programService.getPrograms();
            case "docCfgId":
                // Only this branch passes the query on; programId ignores it.
                RpcRequest request = new RpcRequest("documents", "GetObjectValues");
                request.addParameter("ObjRef", "");
                request.addParameter("ObjType", 2788);
                return docCfgGateway.getRecordValuesFromAttributes(request, query);
            default:
                // Fields with no lookup get an empty array, never null.
                return new RecordValue[0];
        }
    }
}
