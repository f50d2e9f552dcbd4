package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.common.model.FoundItem;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;

/**
 * The search of a reference book (the banks) through the program's own gateway against the stand-in, as the search
 * panel asks it: its fields, their values set on its path, the records found one after another.
 */
class StimateRefBookSearchThroughGatewayTest {

    private StandInGateways standIn;
    private ComStimateCommonGateway common;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        standIn.login("Иванов", "ivanov", "Бухгалтерия");
        common = new ComStimateCommonGateway();
        common.setClient(standIn.client);
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    @Test
    void banksAreFoundByTheValuesOfTheirFields() {
        ParamsMetadata params = common.sendCommandsWithResult(ParamsMetadata.class,
                Collections.singletonList(new RpcRequest("storobj", "GetSearchParams").addParameter("GroupID", "banks")), null);
        assertEquals(List.of("Наименование", "БИК"), Arrays.stream(params.getItems()).map(ParamMetadata::getId).collect(Collectors.toList()));
        ParamMetadata name = params.getItems()[0];
        common.sendCommand(RpcRequestBuilder.createSetParamPropertyRequest("programs", params.getPath(), name, null, "банк", null, null, true)
                .addParameter("GroupID", "0"));
        // "банк" is in both names: the first, then the second after it, then none
        FoundItem first = search(params.getPath(), 0);
        assertEquals("ПАО Сбербанк", first.getName());
        FoundItem second = search(params.getPath(), first.getIndex());
        assertEquals("Банк ВТБ", second.getName());
        assertEquals("2", second.getObjRef());
        assertNull(search(params.getPath(), second.getIndex()));
        // a second field narrows it to the one bank
        common.sendCommand(RpcRequestBuilder.createSetParamPropertyRequest("programs", params.getPath(), params.getItems()[1], null, "187", null, null, true)
                .addParameter("GroupID", "0"));
        assertEquals("Банк ВТБ", search(params.getPath(), 0).getName());
        // the group it is shown in
        assertEquals("2", common.sendCommandReturnStringFromAttribute(
                new RpcRequest("storobj", "GetDialogParams").addParameter("ObjType", "banks").addParameter("ObjRef", "2"), null, "NodeID"));
    }

    private FoundItem search(String path, int index) {
        return common.sendCommandWithResult(FoundItem.class, new RpcRequest("storobj", "InitSearch").addParameter("Path", path)
                .addParameter("Index", index).addParameter("ObjType", "banks").addParameter("smart", 1), null);
    }
}
