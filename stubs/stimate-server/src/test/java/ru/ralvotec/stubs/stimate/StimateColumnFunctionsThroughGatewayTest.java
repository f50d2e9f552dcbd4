package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComTableGateway;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;

/**
 * A document column's hint (OnHint, documents~GetColumnHint) and the amount's own editor (OnEdit) through the
 * program's own gateways against the stand-in started on a free loopback port.
 */
class StimateColumnFunctionsThroughGatewayTest {

    private StandInGateways standIn;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        standIn.login("Иванов", "ivanov", "Бухгалтерия");
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    @Test
    void columnHintIsComputedFromThePayments() {
        ComDocumentsGateway documents = standIn.wire(new ComDocumentsGateway());
        ColumnMetadata recipient = Arrays.stream(documents.getDocumentsMetadata("1", "payments", false).getGrid().getColumns())
                .filter(c -> "Получатель".equals(c.getFieldName())).findFirst().get();
        assertTrue(recipient.isOnHint());
        assertTrue(recipient.isDemandParams());

        assertEquals("ООО Ромашка (Организации): документов 1 на сумму 1200.00",
                documents.getColumnHint("payments", "1", recipient.getId()));
        assertEquals("АО Василёк (Организации): документов 1 на сумму 350.50",
                documents.getColumnHint("payments", "2", recipient.getId()));
    }

    @Test
    void amountEditorKeepsAnEmptyAmountForATextThatIsNoNumberAndSetsANumberWithTwoDecimals() {
        GenericApplicationContext context = new GenericApplicationContext();
        ComDocumentsGateway documents = standIn.async(new ComDocumentsGateway(), context);
        ComStimateCommonGateway common = standIn.async(new ComStimateCommonGateway(), context);
        context.refresh();
        // a new payment, its amount still empty
        ComTableGateway table = standIn.wire(new ComTableGateway());
        RpcRequestBuilder payments = new RpcRequestBuilder("documents", "HandleDocument") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return request.addParameter("SectionID", "1").addParameter("DocCfgID", "payments");
            }
        };
        String[] fields = { "ID", "Номер", "Получатель", "Сумма", "Doc$DSign" };
        RecordSet created = RecordUtils.expandRecordSet(table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(payments.createCreateRecordRequest(false, null)), null).getRecordSet(), fields);
        Record payment = created.getRecords()[0];
        payment.setText("Номер", "3");
        Record saved = RecordUtils.expandRecordSet(table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(payments.createSaveRecordRequest(created, payment).addCommandContent("newRecord", 1)), null).getRecordSet(), fields).getRecords()[0];
        ColumnMetadata amount = Arrays.stream(documents.getDocumentsMetadata("1", "payments", false).getGrid().getColumns())
                .filter(c -> "Сумма".equals(c.getFieldName())).findFirst().get();

        documents.beginEditColumnField(amount.getId(), "payments", saved.getText("ID"), null, null);
        ParamsMetadata editor = common.sendCommandsWithResult(ParamsMetadata.class,
                List.of(new RpcRequest("programs", "GetParamDialog").addParameter("path", "EditColumnField")), null);
        // a text that is no number keeps the amount as it is: empty
        assertNull(common.beginSetParamProperty(RpcRequestBuilder.createSetParamPropertyRequest("programs",
                "EditColumnField", editor.getItems()[0], "abc", "abc", 0, null, true)).getResult().getText());
        assertEquals("250.00", common.beginSetParamProperty(RpcRequestBuilder.createSetParamPropertyRequest("programs",
                "EditColumnField", editor.getItems()[0], "250", "250", 0, null, true)).getResult().getText());
    }
}
