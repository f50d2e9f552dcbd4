package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.salary.staff.ComStaffGateway;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;

/**
 * The staff section's dialog Настройки... of a post (staff~GetStaffObjectParams, its OK's SetStaffObjectValues) through the
 * program's own gateways against the stand-in started on a free loopback port.
 */
class StimateSalaryDialogsThroughGatewayTest {

    private StandInGateways standIn;
    private ComStimateCommonGateway common;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        standIn.login("Иванов", "ivanov", "Кадры");
        common = new ComStimateCommonGateway();
        common.setClient(standIn.client);
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    @Test
    void postSettingsShowThePostsValuesAndKeepTheChangedOnes() {
        ComStaffGateway staff = standIn.wire(new ComStaffGateway());
        assertEquals(List.of("Бухгалтер", "35000.00"), values(staff.getStaffObjectParams("1", "2710", "3").getItems()));

        // OK sends each changed value as the dialog keeps it: a node of the content named by the parameter
        common.sendCommand(settings("Salary", "36500,50"));
        common.sendCommand(settings("Post", "Бухгалтер-расчётчик"));
        assertEquals(List.of("Бухгалтер-расчётчик", "36500.50"), values(staff.getStaffObjectParams("1", "2710", "3").getItems()));
        // a letter in the salary is refused, the value kept
        assertThrows(StimateResponseErrorException.class, () -> common.sendCommand(settings("Salary", "36к")));
        assertEquals("36500.50", values(staff.getStaffObjectParams("1", "2710", "3").getItems()).get(1));
    }

    private static RpcRequest settings(String name, String value) {
        RpcRequest request = new RpcRequest("staff", "SetStaffObjectValues").addParameter("ObjType", "2710").addParameter("GroupId", "1")
                .addParameter("ObjRef", "3");
        request.setEmptyCommand().addContent(name, Map.of("DataType", "7", "ObjRef", "-1", "Value", value));
        return request;
    }

    private static List<String> values(ParamMetadata[] items) {
        return Arrays.stream(items).map(ParamMetadata::getValue).collect(Collectors.toList());
    }
}
