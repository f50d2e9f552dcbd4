package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;

/**
 * The payments' filter panel through the program's own gateways against the stand-in: its parameters in the
 * document layout, their values set as the panel sets them, and the payments the table then lists.
 */
class StimateDocumentFiltersThroughGatewayTest {

    private static final String PATH = "Documents\\Params\\payments\\1";

    private final GenericApplicationContext context = new GenericApplicationContext();
    private StandInGateways standIn;
    private ComDocumentsGateway documents;
    private ComStimateCommonGateway common;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        gateway(new ComSecurityGateway()).login("demo.drx", "Иванов", "ivanov", "Бухгалтерия", "127.0.0.1", "JUnit");
        documents = gateway(new ComDocumentsGateway());
        common = gateway(new ComStimateCommonGateway());
        context.refresh();
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    private <G extends BaseComGatewayImpl> G gateway(G gateway) {
        return standIn.async(gateway, context);
    }

    @Test
    void recipientListsItsPaymentsAnAmountNarrowsThemAndClearedListsAll() {
        DocumentMetadata layout = documents.getDocumentsMetadata("1", "payments", false);
        List<ParamMetadata> params = Arrays.asList(layout.getSearch());
        assertEquals(List.of("Получатель", "Сумма"), params.stream().map(ParamMetadata::getHeader).collect(Collectors.toList()));
        // a second payment to ООО Ромашка
        RecordSet created = documents.prepareDocument("1", "payments", null);
        created.getRecords()[0].setData(new RecordValue[] { new RecordValue("0", ""), new RecordValue("0", "3"),
                new RecordValue("0", "ООО Ромашка"), new RecordValue("0", "500.00") });
        documents.putDocument("1", "payments", null, created);
        assertEquals(List.of("1", "2", "3"), keys());

        set(params.get(0), "ООО Ромашка");
        assertEquals(List.of("1", "3"), keys());
        // a Сумма that is not a number is not kept
        assertEquals(null, common.sendCommandWithResult(RecordValueFiltered.class,
                RpcRequestBuilder.createSetParamPropertyRequest("programs", PATH, params.get(1), null, "пятьсот", 0, null, true), null).getText());
        assertEquals(List.of("1", "3"), keys());
        set(params.get(1), "500");
        assertEquals(List.of("3"), keys());
        // the stored filter's values come back with the parameters
        ParamMetadata[] stored = documents.getDocumentsMetadata("1", "payments", false).getSearch();
        assertEquals("ООО Ромашка", stored[0].getValue());
        assertEquals("500", stored[1].getValue());

        set(params.get(0), "");
        set(params.get(1), "");
        assertEquals(List.of("1", "2", "3"), keys());
    }

    private void set(ParamMetadata param, String text) {
        RecordValueFiltered set = common.sendCommandWithResult(RecordValueFiltered.class,
                RpcRequestBuilder.createSetParamPropertyRequest("programs", PATH, param, null, text, 0, null, true), null);
        assertEquals(text, set.getText() == null ? "" : set.getText());
    }

    private List<String> keys() {
        RecordSet records = documents.getDocuments("1", "payments", null, null, null);
        return Arrays.stream(records.getRecords()).map(r -> r.getData()[0].getText()).collect(Collectors.toList());
    }
}
