package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.document.model.DocumentsPrintGatewayRequest;
import ru.ralvotec.abi.gateway.document.model.DocumentsPrintGatewayRequest.DocumentPrintColumnInfo;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.abl.ComAblGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.async.StimateBinaryIntermediateResponsePostProcessor;
import ru.ralvotec.abi.gateway.impl.com.common.ComDataSetGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.protocol.StimateProtocols;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.shared.ResumeRequest;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;

/**
 * Server callbacks: a tool's program played step by step by the stand-in and resumed through the
 * program's gateways (its @StimateAsync advice, intermediate-response processors and end methods).
 */
class StimateCallbacksThroughGatewayTest {

    private final GenericApplicationContext context = new GenericApplicationContext();
    private StandInGateways standIn;
    private DispatchGatewayClient client;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        client = standIn.client;
        ComSecurityGateway security = gateway(new ComSecurityGateway());
        security.login("demo.drx", "Петрова", "petrova", "Бухгалтерия", "127.0.0.1", "JUnit");
        context.refresh();
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    private <G extends BaseComGatewayImpl> G gateway(G gateway) {
        return standIn.async(gateway, context);
    }

    private StimateAsyncResponse<?> resume(ComAblGatewayImpl abl, StimateAsyncResponse<?> step, String... answer) {
        Map<String, StimateIntermediateResponseParameter> params = new HashMap<>();
        for (int i = 0; i < answer.length; i += 2) {
            params.put(answer[i], new StimateIntermediateResponseParameter(answer[i + 1]));
        }
        ResumeRequest request = new ResumeRequest(step.getIntermediateResponse());
        request.setParams(new StimateIntermediateResponseParameter(params));
        return abl.<BaseStimateModel>resumeRequest(request);
    }

    private static String param(StimateAsyncResponse<?> step, String name) {
        return step.getIntermediateResponse().getParams().get(name).asString();
    }

    @Test
    void toolProgramAsksItsParameterShowsAMessageAndADataSetAndAnswersItsResult() {
        ComStimateCommonGateway common = gateway(new ComStimateCommonGateway());
        ComAblGatewayImpl abl = gateway(new ComAblGatewayImpl());
        ComDataSetGateway dataSets = gateway(new ComDataSetGateway());

        // the main menu's tool "Калькулятор": tools~ExecToolProgram by its path
        StimateAsyncResponse<?> step = common.beginSendCommandReturnStringFromAttributeAsync(
                new RpcRequest("tools", "ExecToolProgram").addParameter("Path", "calc").addParameter("Type", "0").addParameter("Checked", 0),
                null, "Result");
        StimateIntermediateResponse dialog = step.getIntermediateResponse();
        assertEquals("ExecuteParamDialog", dialog.getToken());
        assertEquals(StimateProtocols.Binary, dialog.getContext().getProtocol());

        ParamsMetadata params = common.sendCommandsWithResult(ParamsMetadata.class,
                List.of(new RpcRequest("programs", "GetParamDialog").addParameter("path", param(step, "path"))), null);
        assertEquals("Расчёт НДС", params.getCaption());
        assertEquals(List.of("Сумма=1000.00", "Ставка НДС=20"),
                Arrays.stream(params.getItems()).map(p -> p.getHeader() + "=" + p.getValue()).collect(Collectors.toList()));
        assertEquals("2500.00", common.beginSetParamProperty(RpcRequestBuilder.createSetParamPropertyRequest("programs",
                param(step, "path"), params.getItems()[0], "2500.00", "2500.00", 0, null, true)).getResult().getText());

        step = resume(abl, step, "result", "1");
        assertEquals("MessageBox", step.getIntermediateResponse().getToken());
        assertTrue(param(step, "message").startsWith("Сумма 2500.00, ставка НДС 20 %"));

        step = resume(abl, step, "result", "1");
        assertEquals("ShowDataSet", step.getIntermediateResponse().getToken());
        assertEquals(List.of("Номер", "Получатель", "Сумма", "Doc$DSign", "Банк", "Назначение"), Arrays.stream(dataSets.getDataSetMetadata(param(step, "path")).getGrid().getColumns())
                .map(ColumnMetadata::getFieldName).collect(Collectors.toList()));

        step = resume(abl, step, "result", "1", "RecordIndex", "1", "selection", "1");
        assertEquals("Рассчитан НДС 20 % с суммы 2500.00 для: АО Василёк", param(step, "message"));

        step = resume(abl, step, "result", "1");
        assertFalse(step.isIntermediateResponse());
        assertEquals("НДС 20 % с суммы 2500.00: АО Василёк", step.getResult());
    }

    @Test
    void documentToolAsksAboutTheSelectedRecordsRecipientAndItsCancelledDialogEndsItWithoutAResult() {
        ComDocumentsGateway documents = gateway(new ComDocumentsGateway());
        ComAblGatewayImpl abl = gateway(new ComAblGatewayImpl());
        ComStimateCommonGateway common = gateway(new ComStimateCommonGateway());

        // the document table's tool button "Проверить получателя" on the selected record 2, over JSON
        StimateAsyncResponse<Void> dialog = documents.beginHandleToolButton("1", "payments", "2", null, "21");
        assertEquals("ExecuteParamDialog", dialog.getIntermediateResponse().getToken());
        assertEquals(StimateProtocols.Json, dialog.getIntermediateResponse().getContext().getProtocol());
        ParamsMetadata params = common.sendCommandsWithResult(ParamsMetadata.class,
                List.of(new RpcRequest("programs", "GetParamDialog").addParameter("path", param(dialog, "path"))), null);
        assertEquals("АО Василёк", params.getItems()[0].getValue());

        StimateAsyncResponse<?> end = resume(abl, dialog, "result", "0");
        assertFalse(end.isIntermediateResponse());
        assertNull(end.getResult());
        // the program has ended: its dialog waits no more
        assertThrows(StimateResponseErrorException.class, () -> resume(abl, dialog, "result", "1"));
    }

    @Test
    void exportToExcelHandsTheChosenDocumentsColumnsAsAFileToDownload() throws Exception {
        ComDocumentsGateway target = new ComDocumentsGateway();
        ComDocumentsGateway documents = gateway(target);
        ComAblGatewayImpl abl = gateway(new ComAblGatewayImpl());
        // the deferred files the program keeps a step's file in, as its context gives them
        DeferredFilesManager files = new DeferredFilesManager();
        ReflectionTestUtils.setField(ReflectionTestUtils.getField(target, "intermediateResponseHandler"), "binary",
                new StimateBinaryIntermediateResponsePostProcessor(files, standIn.gson));

        // the grid's Экспорт в Excel... on both payments, its visible columns titled as the grid shows them
        StimateAsyncResponse<Void> export = documents.beginPrintDocuments(new DocumentsPrintGatewayRequest("payments", new String[] { "2", "1" },
                new DocumentPrintColumnInfo[] { new DocumentPrintColumnInfo("Кому", 120, "Получатель"), new DocumentPrintColumnInfo("Сумма", 80, "Сумма") }));
        assertEquals("ShellExecute", export.getIntermediateResponse().getToken());
        assertEquals("Платёжные поручения.xlsx", files.getDeferredFileInfo(param(export, "RCDATA")).getName());
        XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(files.getContent(param(export, "RCDATA"))));
        List<String> rows = new ArrayList<>();
        for (Row row : workbook.getSheetAt(0)) {
            rows.add(row.getCell(0).getStringCellValue() + "|" + row.getCell(1).getStringCellValue());
        }
        assertEquals(List.of("Кому|Сумма", "АО Василёк|350.50", "ООО Ромашка|1200.00"), rows);
        assertFalse(resume(abl, export).isIntermediateResponse());
    }
}
