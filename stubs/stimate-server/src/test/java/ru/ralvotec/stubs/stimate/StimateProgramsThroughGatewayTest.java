package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.core.model.DataSet;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramCompileErrorInfo;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClientManager;
import ru.ralvotec.abi.gateway.impl.com.dispatcher.DispatchGatewayManager;
import ru.ralvotec.abi.gateway.impl.com.programs.ComProgramsGateway;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.StimateGsonFactory;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;

/**
 * The ABL programs of the program manager, the scheduler and the report data sets, through the program's
 * programs gateway against the stand-in started on a free loopback port.
 */
class StimateProgramsThroughGatewayTest {

    private StimateServer server;
    private DispatchGatewayClient client;
    private ComProgramsGateway programs;

    @BeforeEach
    void start() throws Exception {
        server = new StimateServer(StimateData.load());
        server.start(0);
        StandardEnvironment environment = new StandardEnvironment();
        Map<String, Object> settings = new HashMap<>();
        settings.put("abi.gw.http.host", "127.0.0.1");
        settings.put("abi.gw.http.port", server.getPort());
        environment.getPropertySources().addFirst(new MapPropertySource("test", settings));
        DispatchGatewayManager.start(environment);
        StimateSessionManager.createAndInstall();
        client = DispatchGatewayClientManager.create(DispatchGatewayManager.getDispatchGateway());
        ComSecurityGateway security = new ComSecurityGateway();
        security.setClient(client);
        security.setGson(new GsonBean(StimateGsonFactory.createGson()));
        security.login("demo.drx", "Иванов", "ivanov", "Бухгалтерия", "127.0.0.1", "JUnit");
        programs = new ComProgramsGateway();
        programs.setClient(client);
        ReflectionTestUtils.setField(programs, "gson", new GsonBean(StimateGsonFactory.createGson()));
    }

    @AfterEach
    void stop() {
        client.close();
        StimateSessionManager.release();
        DispatchGatewayManager.stop();
        server.stop();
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
