package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.impl.com.salary.ComSalaryGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.model.Accrual;

/**
 * A document column's hint (OnHint, documents~GetColumnHint) and the list of a book a column names (<module>~GetObjectValues)
 * through the program's own gateways against the stand-in started on a free loopback port.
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
    void payTypeCellOfTheRegularAccrualsListsTheKindsOfPaymentAndKeepsTheOneChosen() {
        // the list of Вид оплаты in График постоянных начислений (периоды), as 016 RefBookValuesRpcProxy asks it
        RecordValue[] payTypes = standIn.wire(new ComStimateCommonGateway())
                .getFilteredRecordValueList(new RpcRequest("paytypes", "GetObjectValues").addParameter("ObjType", "2380"), null).getItems();
        assertEquals(List.of("1:Оклад за день", "2:Премия", "3:Надбавка за час"),
                Arrays.stream(payTypes).map(v -> v.getId() + ":" + v.getText()).collect(Collectors.toList()));
        // Премия chosen for Иванов's day pay, as the grid's commitChanges sends it
        HashMap<String, String> item = new HashMap<>();
        item.put("ID", "1");
        item.put("PayType", payTypes[1].getId());
        item.put("Status", "4");
        RpcRequest change = new RpcRequest("amounts", "SetRendBaseSums").addParameter("RenderingID", "1").addParameter("Year", "2026")
                .addParameter("Month", "3").addParameter("All", "0");
        change.setEmptyCommand().addContent("Item", item);
        ComSalaryGateway salary = standIn.wire(new ComSalaryGateway());
        salary.getAccrualData(List.of(change));
        Accrual regular = salary.getAccrualData(List.of(new RpcRequest("amounts", "GetRendBaseSums").addParameter("RenderingID", "1")
                .addParameter("Year", "2026").addParameter("Month", "3").addParameter("All", "0")));
        assertEquals(List.of("2:Премия", "3:Надбавка за час"), Arrays.stream(regular.getItems()).map(i -> i.getPayType() + ":" + i.getName())
                .collect(Collectors.toList()));
    }
}
