package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentState;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;

/**
 * Document statuses of the payments through the program's documents gateway against the stand-in started on a free
 * loopback port; the @StimateAsync gateway methods behind the program's advice.
 */
class StimateDocumentStatusesThroughGatewayTest {

    private final GenericApplicationContext context = new GenericApplicationContext();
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
    void statusChosenForOnePaymentThenForTwoIsKeptAndListedAsTheCurrentOne() {
        ComDocumentsGateway documents = standIn.async(new ComDocumentsGateway(), context);
        context.refresh();
        // the layout: the payments' type has the configurator's statuses, each with its icon
        DocumentMetadata layout = documents.getDocumentsMetadata("1", "payments", false);
        assertTrue(layout.getGrid().isHasStatus());
        assertEquals(List.of("Новый", "Исполнен"), Arrays.stream(layout.getStates()).map(DocumentState::getCaption).collect(Collectors.toList()));
        assertEquals(List.of("1", "2"), Arrays.stream(layout.getStates()).map(DocumentState::getStatus).collect(Collectors.toList()));
        assertEquals(List.of("Новый", "Исполнен"), statuses(documents));

        // payment 1 made Исполнен: its list ticks Исполнен
        documents.beginChangeDocumentState("1", "payments", "1", "2");
        assertEquals(List.of("Исполнен", "Исполнен"), statuses(documents));
        assertEquals(List.of(false, true), Arrays.stream(documents.getDocumentStates("payments", "1"))
                .map(DocumentState::isCurrentState).collect(Collectors.toList()));

        // both made Новый together; a status the type hasn't is refused and changes nothing
        documents.beginChangeDocumentsState("1", "payments", new String[] { "1", "2" }, "1");
        assertEquals(List.of("Новый", "Новый"), statuses(documents));
        assertThrows(StimateResponseErrorException.class,
                () -> documents.beginChangeDocumentsState("1", "payments", new String[] { "1", "2" }, "7"));
        assertEquals(List.of("Новый", "Новый"), statuses(documents));
        assertEquals(List.of("1", "1"), records(documents).map(r -> r.get("Status").getId()).collect(Collectors.toList()));
    }

    /** The payments 1 and 2 as the grid reads them back, each knowing its record set's attributes. */
    private static Stream<Record> records(ComDocumentsGateway documents) {
        RecordSet records = documents.getValuesByIds("1", "payments", null, new String[] { "1", "2" });
        Arrays.stream(records.getRecords()).forEach(r -> r.setAttributes(records.getAttributes()));
        return Arrays.stream(records.getRecords());
    }

    private static List<String> statuses(ComDocumentsGateway documents) {
        return records(documents).map(r -> r.get("Status").getText()).collect(Collectors.toList());
    }
}
