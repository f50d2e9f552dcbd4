package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;

/**
 * A document column's hint (OnHint, documents~GetColumnHint) through the program's own document gateway against the
 * stand-in started on a free loopback port.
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
}
