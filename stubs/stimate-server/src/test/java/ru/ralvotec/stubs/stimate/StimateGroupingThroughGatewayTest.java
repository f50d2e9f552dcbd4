package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.impl.com.common.ComTableGateway;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;

/**
 * The grouping of the payments' document table through the program's own gateways against the stand-in started on a
 * free loopback port.
 */
class StimateGroupingThroughGatewayTest {

    private static final String[] FIELDS = { "ID", "Номер", "Получатель", "Сумма", "Doc$DSign" };

    private StandInGateways standIn;
    private ComTableGateway table;
    private final RpcRequestBuilder payments = new RpcRequestBuilder("documents", "HandleDocument") {
        @Override
        protected RpcRequest addCommonParameters(RpcRequest request) {
            return request.addParameter("SectionID", "1").addParameter("DocCfgID", "payments");
        }
    };

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        standIn.login("Иванов", "ivanov", "Бухгалтерия");
        table = standIn.wire(new ComTableGateway());
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    @Test
    void paymentsGroupedByRecipientListAGroupRowPerRecipientCollapsedAndUngrouped() {
        // the layout lets the recipient group the payments, and shows them as a tree
        DocumentMetadata layout = standIn.wire(new ComDocumentsGateway()).getDocumentsMetadata("1", "payments", false);
        ColumnMetadata recipient = Arrays.stream(layout.getGrid().getColumns()).filter(c -> "Получатель".equals(c.getFieldName())).findFirst().orElseThrow();
        assertTrue(recipient.isCanGroup());
        assertTrue(layout.getGrid().isTree());
        assertEquals("Получатель", layout.getGrid().getTreeColumn());

        // a second payment to the first recipient, then the column's "Группировать по этому полю"
        RecordSet created = RecordUtils.expandRecordSet(send(payments.createCreateRecordRequest(false, null)).getRecordSet(), FIELDS);
        Record payment = created.getRecords()[0];
        payment.setText("Номер", "3");
        payment.setText("Получатель", "ООО Ромашка");
        payment.setText("Сумма", "10.00");
        send(payments.createSaveRecordRequest(created, payment).addCommandContent("newRecord", 1));
        RecordSetWrapper grouped = send(payments.createGroupRequest(List.of("Получатель"), null));
        assertEquals(5, grouped.getRecordCount());
        RecordSet rows = records();
        assertEquals(Arrays.asList("Получатель: АО Василёк, записей: 1", null, "Получатель: ООО Ромашка, записей: 2", null, null),
                Arrays.stream(rows.getRecords()).map(Record::getRecordTitle).collect(Collectors.toList()));
        assertEquals(List.of("", "2", "", "1", "3"), column(rows, "Номер"));
        assertEquals(List.of(0, 1, 0, 1, 1), Arrays.stream(rows.getRecords()).map(Record::getLevel).collect(Collectors.toList()));
        assertTrue(rows.getRecords()[2].isGrouped());

        // the joint of the second group collapses it: its payments go from the list
        RecordSetWrapper collapsed = send(payments.createExpandGroupRequest(rows.getRecords()[2], false));
        assertEquals(2, collapsed.getRecordIndex());
        assertEquals(3, collapsed.getRecordCount());
        assertTrue(records().getRecords()[2].isCollapsed());
        send(payments.createExpandGroupRequest(rows.getRecords()[2], true));
        assertEquals(List.of("", "2", "", "1", "3"), column(records(), "Номер"));

        // "Снять группировку": the payments flat again
        assertEquals(3, send(payments.createGroupRequest(List.of(), null)).getRecordCount());
        assertEquals(List.of("1", "2", "3"), column(records(), "Номер"));
    }

    private RecordSetWrapper send(RpcRequest request) {
        return table.sendCommandsWithResult(RecordSetWrapper.class, List.of(request), null);
    }

    private RecordSet records() {
        return RecordUtils.expandRecordSet(send(payments.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50))
                .getRecordSet(), FIELDS);
    }

    private static List<String> column(RecordSet recordSet, String field) {
        return Arrays.stream(recordSet.getRecords()).map(r -> r.getText(field)).collect(Collectors.toList());
    }
}
