package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.refbook.model.ProbableValue;

/**
 * A text typed into a payment's Получатель (organizations, object type 2310) or Банк cell through the program's own gateway
 * against the stand-in, as StimateCommonRpc.setObjectText sends it.
 */
class StimateObjectTextThroughGatewayTest {

    private StandInGateways standIn;
    private ComStimateCommonGateway common;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        standIn.login("Иванов", "ivanov", "Бухгалтерия");
        common = standIn.wire(new ComStimateCommonGateway());
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    @Test
    void aTypedNameIsTheOrganizationOfThatName() {
        ProbableValue vasilek = common.setObjectText("organizations", "2310", "ао василёк", null, true);
        assertEquals("3", vasilek.getObjRef());
        assertEquals("АО Василёк", vasilek.getText());
        assertNull(vasilek.getSelection());
        // two records of the same name: the first
        assertEquals("1", common.setObjectText("organizations", "2310", "ООО Ромашка", null, true).getObjRef());
        // Банк's banks (storobj, banks)
        ProbableValue bank = common.setObjectText("storobj", "banks", "Банк ВТБ", null, true);
        assertEquals("2", bank.getObjRef());
        assertEquals("Банк ВТБ", bank.getText());
        // a text that is no organization's: the server's error
        assertThrows(RuntimeException.class, () -> common.setObjectText("organizations", "2310", "abc", null, true));
    }
}
