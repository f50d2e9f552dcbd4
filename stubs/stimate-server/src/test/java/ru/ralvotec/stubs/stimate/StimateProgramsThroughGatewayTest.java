package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.core.model.DataSet;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramCompileErrorInfo;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.abl.ComAblGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.programs.ComProgramsGateway;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;

/**
 * The ABL programs of the program manager, the scheduler and the report data sets, through the program's
 * programs gateway against the stand-in started on a free loopback port.
 */
class StimateProgramsThroughGatewayTest {

    private StandInGateways standIn;
    private DispatchGatewayClient client;
    private ComProgramsGateway programs;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        client = standIn.client;
        standIn.login("Иванов", "ivanov", "Бухгалтерия");
        programs = standIn.wire(new ComProgramsGateway());
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    private List<String> names() {
        return programs.getProgramHeaders().stream().map(ProgramHeader::getName).collect(Collectors.toList());
    }

    @Test
    void newProgramIsSavedListedAndCompiledWithTheErrorsPosition() {
        assertEquals("ПересчетИтогов", names().get(0));
        assertTrue(programs.getProgram(1).getText().startsWith("// Пересчет итогов"));
        assertNull(programs.compileProgram(1));

        int key = programs.generateProgramKey();
        assertEquals(105, key);
        Program saved = programs.saveProgram(new Program(new ProgramHeader(key, "Новая"), "Сумма := (1 + 2\nСообщить(Сумма)"));
        assertEquals("Сумма := (1 + 2\nСообщить(Сумма)", saved.getText());
        assertTrue(names().contains("Новая"));
        assertEquals(106, programs.generateProgramKey());

        ProgramCompileErrorInfo error = programs.compileProgram(key);
        assertTrue(error.getMessage().contains("("), error.getMessage());
        assertEquals(0, error.getStartPos().getLine());
        assertEquals(9, error.getStartPos().getPos());
        assertEquals(10, error.getEndPos().getPos());

        assertTrue(Arrays.asList(programs.getScriptAutoCompletion("Сумма := 1\nСу", "Су")).contains("Сумма"));
        assertNull(programs.getProgram(999));
        // the sandbox's refresh after a save, through the JSON protocol
        ComAblGatewayImpl abl = new ComAblGatewayImpl();
        abl.setClient(client);
        abl.refreshProgram(key);
        assertThrows(StimateResponseErrorException.class, () -> abl.refreshProgram(999));
    }

    @Test
    void dataSetProgramAnswersTheRowsItsParametersSelect() {
        DataSet all = programs.executeGetDatasetProgram(102);
        assertEquals(List.of("RecordId", "Ключ", "Процедура"),
                Arrays.stream(all.getColumns()).map(c -> c.getFieldName()).collect(Collectors.toList()));
        assertEquals("Процедура", all.getColumns()[2].getHeader());
        assertEquals(3, all.getData().getRecordSet().getRecords().length);

        DataSet first = programs.executeGetDatasetProgramWithParam(102, "{\"RecordId\":\"1\",\"Год\":2024}");
        assertEquals(List.of("Проверка ведения кассовых операций", "Проверка расчетов с подотчетными лицами"),
                Arrays.stream(first.getData().getRecordSet().getRecords()).map(r -> r.getData()[2].getText()).collect(Collectors.toList()));

        // a program without a data set runs to its end; an unknown one is refused
        programs.executeProgram(1);
        StimateResponseErrorException error = assertThrows(StimateResponseErrorException.class, () -> programs.executeProgram(999));
        assertTrue(error.getOriginalMessage().contains("не найдена"), error.getOriginalMessage());
    }
}
