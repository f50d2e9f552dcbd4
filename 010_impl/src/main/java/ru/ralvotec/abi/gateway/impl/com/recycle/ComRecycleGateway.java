/*
 * Exposes recycle-bin operations as a Spring service. Named parameters are built with
 * StimateRequestParamsBuilder and sent through the inherited invokeHandleRequestRaw.
 * getRecycleMetadata sends two commands in a fixed order. restoreRecords sends one command per
 * record.
 */
package ru.ralvotec.abi.gateway.impl.com.recycle;

import java.util.List;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.impl.com.json.StimateRequestParamsBuilder;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.recycle.RecycleGateway;
import ru.ralvotec.abi.gateway.recycle.model.RecycleMetadata;

@Service
public class ComRecycleGateway extends DefaultComGateway implements RecycleGateway {

    @DispatchGatewayRequiring
    public RecycleMetadata getRecycleMetadata(String sectionId, String recycleRecordId) {
        StimateBinaryResponseObject response = invokeHandleRequestRaw("recycle~PrepareRecycle",
                StimateRequestParamsBuilder.newBuilder()
                .param("SectionID",sectionId)
                .param("ID",recycleRecordId).buildArray())
                .readBinary()
                .result();
        // Runs after PrepareRecycle has been read, and its own response is ignored. The prepared
        // result is mapped to RecycleMetadata only after this call returns.
        invokeHandleRequestRaw("documents~InitContext",
                StimateRequestParamsBuilder.newBuilder()
                        .param("LazyMemos","1").buildArray());
        return response.to(RecycleMetadata.class);
    }

    @DispatchGatewayRequiring
    public void restoreRecords(String sectionId, List<String> recordIds) {
        // Sends one RestoreObjects request per id, in list order, and discards each result. An
        // empty list sends nothing. An exception from any call stops the loop, so later ids are
        // not sent.
        recordIds.forEach((id) -> invokeHandleRequestRaw("recycle~RestoreObjects",
                StimateRequestParamsBuilder.newBuilder()
                .param("SectionID",sectionId)
                .param("ID",id).buildArray())
                .readBinary().result());
    }
}
