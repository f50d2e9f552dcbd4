package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentTemplate;
import ru.ralvotec.abi.gateway.document.model.DocumentTemplates;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsRpcRequestBuilder;

/**
 * A payment's templates through the program's own gateways against the stand-in: a payment saved as a template is
 * listed in the layout, a new payment is made of it, and the template is deleted.
 */
class StimateDocumentSamplesThroughGatewayTest {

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
    void aPaymentSavedAsATemplateIsListedMakesANewPaymentAndIsDeleted() {
        ComDocumentsGateway documents = standIn.wire(new ComDocumentsGateway());
        ComStimateCommonGateway common = standIn.wire(new ComStimateCommonGateway());
        DocumentsRpcRequestBuilder samples = new DocumentsRpcRequestBuilder(DocumentContext.forMaster("payments", "1"));

        DocumentTemplates saved = common.sendCommandsWithResult(DocumentTemplates.class,
                List.of(samples.createSaveTemplateRequest("Василёк", false, true, "2")), null);
        assertEquals("Документы", saved.getSection());
        assertEquals(List.of("Оплата связи: Все, Все", "Василёк: Иванов, Все"), names(saved.getItems()));
        assertEquals(List.of("Оплата связи: Все, Все", "Василёк: Иванов, Все"),
                names(documents.getDocumentsMetadata("1", "payments", false).getTemplates()));

        // a new payment of the template: the values of payment 2, numbered by the payments' sequence
        String key = common.sendCommandReturnStringFromAttribute(samples.createHandleSampleRequest("Василёк"), null, "Result");
        List<String> created = standIn.server.data.configuration("demo.drx").table("documents", "payments").record(key).values;
        assertEquals(List.of("3", "АО Василёк", "350.50"), created.subList(0, 3));

        DocumentTemplate template = saved.getItems()[1];
        DocumentTemplates left = common.sendCommandsWithResult(DocumentTemplates.class,
                List.of(samples.createDeleteTemplateRequest(template), samples.createLoadTemplatesRequest()), null);
        assertEquals(List.of("Оплата связи: Все, Все"), names(left.getItems()));
    }

    private static List<String> names(DocumentTemplate[] templates) {
        return Arrays.stream(templates).map(t -> t.getName() + ": " + t.getUser() + ", " + t.getSection()).collect(Collectors.toList());
    }
}
