package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * The payments' detail tabs through the program's document gateway against the stand-in (StimateDocumentDetails):
 * the layout's details with their own layouts, and each payment's lines.
 */
class StimateDocumentDetailsThroughGatewayTest {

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
    void paymentsDetailsListEachPaymentsOwnLinesAndKeepAnAddedLine() {
        ComDocumentsGateway documents = standIn.wire(new ComDocumentsGateway());
        DocumentMetadata metadata = documents.getDocumentsMetadata("1", "payments", true);
        DocumentDetailMetadata[] details = metadata.getDetails();
        assertEquals(List.of("Строки платежа", "Файлы платежа"),
                Arrays.stream(details).map(DocumentDetailMetadata::getCaption).collect(Collectors.toList()));
        // the lines' grid hides the parent column; the files' grid takes dropped files
        assertEquals(List.of("Назначение", "Сумма"),
                Arrays.stream(details[0].getGrid().getColumns()).map(ColumnMetadata::getFieldName).collect(Collectors.toList()));
        assertEquals(List.of(false, true), List.of(details[0].getGrid().isCanAttachFiles(), details[1].getGrid().isCanAttachFiles()));

        assertEquals(List.of("Семена подсолнечника", "Доставка"), lines(documents, "1"));
        RecordSet created = documents.prepareDocument("1", "paymentlines", "2");
        created.getRecords()[0].setData(new RecordValue[] { new RecordValue("0", ""), new RecordValue("0", ""),
                new RecordValue("0", "Охрана склада"), new RecordValue("0", "120.00") });
        documents.putDocument("1", "paymentlines", "2", created);

        assertEquals(List.of("Аренда склада за ноябрь", "Охрана склада"), lines(documents, "2"));
        assertEquals(List.of("Семена подсолнечника", "Доставка"), lines(documents, "1"));
    }

    private static List<String> lines(ComDocumentsGateway documents, String payment) {
        RecordSetPageInfo page = new RecordSetPageInfo();
        page.setOffset(0);
        page.setLimit(50);
        RecordSet records = documents.getDocuments("1", "paymentlines", payment, page, null);
        return Arrays.stream(records.getRecords()).map(r -> r.getData()[2].getText()).collect(Collectors.toList());
    }
}
