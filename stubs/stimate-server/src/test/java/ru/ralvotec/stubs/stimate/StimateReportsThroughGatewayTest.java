package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import ru.ralvotec.abi.gateway.common.ReportGateway;
import ru.ralvotec.abi.gateway.common.model.ChartMetadata;
import ru.ralvotec.abi.gateway.common.model.CubePage;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.common.model.ReportChange;
import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.aop.StimateAsyncAdvice;
import ru.ralvotec.abi.gateway.impl.com.async.StimateCallbackResponseHandler;
import ru.ralvotec.abi.gateway.impl.com.common.ComReportGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.reports.ComReportsGateway;
import ru.ralvotec.abi.gateway.reports.model.ReportSetting;
import ru.ralvotec.abi.gateway.reports.model.ReportsGridName;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.GatewayException;

/**
 * Reports, their export, cell documents, cubes and report settings, through the program's own gateways against the
 * stand-in started on a free loopback port; the asynchronous calls through the gateway's own advice and end methods.
 */
class StimateReportsThroughGatewayTest {

    private static final String PATH = "Reports\\Params\\1\\1";

    private StandInGateways standIn;
    private DispatchGatewayClient client;
    private ComReportGateway reportGateway;
    private ReportGateway reports;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        client = standIn.client;
        standIn.login("Иванов", "ivanov", "Бухгалтерия");

        reportGateway = new ComReportGateway();
        reportGateway.setClient(client);
        // the end methods of the asynchronous calls are found on the gateway bean, as in the program's context
        StaticApplicationContext context = new StaticApplicationContext();
        context.getBeanFactory().registerSingleton("reportGateway", reportGateway);
        ReflectionTestUtils.setField(reportGateway, "callbackHandler", new StimateCallbackResponseHandler(context));
        AspectJProxyFactory proxy = new AspectJProxyFactory(reportGateway);
        proxy.setProxyTargetClass(true);
        proxy.addAspect(StimateAsyncAdvice.class);
        reports = proxy.getProxy();
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    private void setParam(String id, String value) {
        ComStimateCommonGateway common = new ComStimateCommonGateway();
        common.setClient(client);
        common.setParamProperty(PATH, id, value, null, null, true, null, null, "programs");
    }

    private ReportMultiPage run(String reportId) {
        return reports.beginGenerateReport(new RpcRequest("reports", "executeReport").addParameter("ReportID", reportId)
                .addParameter("SectionID", "1")).getResult();
    }

    @Test
    void reportRunsWithItsParametersAndEachValueGivesItsOwnPages() {
        ParamMetadata[] params = reports.getReportFilters("1", "1");
        assertEquals(List.of("Дата отчета", "Получатель"), Arrays.stream(params).map(p -> p.getHeader()).collect(Collectors.toList()));
        assertEquals("14.12.2026", params[0].getValue());

        setParam("2", "Ромашка");
        ReportMultiPage first = run("1");
        assertEquals(List.of("Реестр", "Итоги"), Arrays.stream(first.getPages()).map(Page::getTitle).collect(Collectors.toList()));
        String content = first.getPages()[0].getContent();
        assertTrue(content.contains("ООО Ромашка") && content.contains("Получатель: Ромашка"), content);
        assertFalse(content.contains("АО Василёк"), content);
        Page totals = reports.getPage(first.getId(), first.getPages()[1].getViewIdent());
        assertTrue(totals.getContent().contains("<td><span>1</span></td><td><span>1200.00</span></td>"), totals.getContent());

        setParam("2", "Василёк");
        String other = run("1").getPages()[0].getContent();
        assertTrue(other.contains("АО Василёк") && !other.contains("ООО Ромашка"), other);

        // the required date left empty: the server's message
        setParam("1", "");
        GatewayException error = assertThrows(GatewayException.class, () -> run("1"));
        assertTrue(error.getMessage().contains("Не задан обязательный параметр «Дата отчета»"), error.getMessage());
    }

    @Test
    void reportPageExportsToExcelAndPdfWithItsCellEdits() throws Exception {
        String page = run("1").getPages()[0].getViewIdent();
        // the inline editor's SetText on the first record's sum: the cell and the total change, and stay
        ReportChange[] changes = reports.beginSetCellText(page, "R0C2", "1 500,5").getResult().getChanges();
        assertEquals(List.of("R0C2=1500.50", "TOTAL=1851.00"),
                Arrays.stream(changes).map(c -> c.getPath() + "=" + c.getText()).collect(Collectors.toList()));
        assertThrows(GatewayException.class, () -> reports.beginSetCellText(page, "R0C1", "ООО Лютик"));
        assertTrue(reports.beginQueryDocPrint(page).getResult());

        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(reports.exportToFile("reports", page))).getSheetAt(0);
        assertEquals("Реестр платежей", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("1500.50", sheet.getRow(4).getCell(2).getStringCellValue());
        // the table part alone, Excel 2007
        Sheet table = new XSSFWorkbook(new ByteArrayInputStream(reports.exportToFile("reports", page, true, "2007"))).getSheetAt(0);
        assertEquals("Номер", table.getRow(0).getCell(0).getStringCellValue());
        assertEquals("1851.00", table.getRow(3).getCell(2).getStringCellValue());
        // CellDocToPdf, and CellDocToExcel with Version=pdf as the /report/pdf controller asks it
        for (byte[] pdf : List.of(reports.exportPdfToFile("reports", page).getResult().getData(), reports.exportToFile("reports", page, false, "pdf"))) {
            String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
            assertTrue(text.contains("1500.50"), text);
        }
    }

    @Test
    void cubeReportGroupsItsRowsAsThePivotAsks() {
        ReportMultiPage report = run("2");
        CubePage cube = (CubePage) report.getPages()[0];
        assertEquals(List.of("Вид"), List.of(cube.getFields()));
        assertEquals(List.of("Получатель"), List.of(cube.getColumns()));
        assertEquals(List.of("Месяц"), List.of(cube.getRows()));
        assertEquals("АО Василёк: Октябрь=350.50 Ноябрь=500.00 Декабрь=800.00; ООО Ромашка: Октябрь=1200.00 Ноябрь=1600.00 Декабрь=0",
                chart(cube.getChartMetadata()));

        CubePage byKind = reports.generateCubeReport(cube.getViewIdent(), new String[] { "Вид" }, new String[0]);
        assertEquals("Аренда: Итого=3200.00; Услуги: Итого=1250.50", chart(byKind.getChartMetadata()));
    }

    @Test
    void reportToolsAreItsButtonsAndItsPageMenuAndRunTheirPrograms() {
        ReportMultiPage report = run("1");
        assertEquals(List.of("1=Пересчитать"), Arrays.stream(report.getButtons()).map(b -> b.getId() + "=" + b.getCaption()).collect(Collectors.toList()));
        ComStimateCommonGateway common = standIn.async(new ComStimateCommonGateway(), new GenericApplicationContext());
        // the toolbar button, as the report view sends it
        StimateAsyncResponse<Void> button = common.beginSendCommandWithResultAsync(Void.class, new RpcRequest("reports", "HandleToolButton")
                .addParameter("ID", "1").addParameter("ReportID", "1").addParameter("SectionID", "1").addParameter("ViewIdent", report.getId()), null);
        assertEquals("Пересчитать платёжные поручения?", button.getIntermediateResponse().getParams().get("message").asString());

        // the page's context menu and its item
        BaseToolMetadata[] menu = common.sendCommandWithResult(BaseToolMetadata[].class, new RpcRequest("reports", "GetDocumentMenu")
                .addParameter("CLSID", "{408E20A3-4BE3-4DCD-98BD-2613A8968783}"), "Items");
        assertEquals(List.of("Пересчитать=Recalc"), Arrays.stream(menu).map(m -> m.getCaption() + "=" + m.getProgId()).collect(Collectors.toList()));
        StimateAsyncResponse<Void> item = common.beginSendCommandWithResultAsync(Void.class, new RpcRequest("reports", "ExecMenuHandler")
                .addParameter("ProgID", menu[0].getProgId()).addParameter("ViewIdent", report.getPages()[0].getViewIdent()), null);
        assertEquals("MessageBox", item.getIntermediateResponse().getToken());
    }

    @Test
    void reportSettingsAreListedAndAChangeIsKept() {
        ComReportsGateway settings = standIn.wire(new ComReportsGateway());
        // the section asks before its tree has chosen a report: no settings, no error
        assertEquals(0, settings.getReportSettings(null).length);
        assertEquals("Реестр платежных поручений", setting(settings.getReportSettings("1"), "Title").getText());
        ReportSetting title = new ReportSetting();
        title.setPropertyId("Title");
        title.setRecordValue(new RecordValue(null, "Реестр за декабрь"));
        settings.saveReportSettings("1", new ReportSetting[] { title });
        assertEquals("Реестр за декабрь", setting(settings.getReportSettings("1"), "Title").getText());

        assertEquals(List.of("ID", "Caption", "ProgID", "DataType"), List.of(settings.getReportGridMetadata(ReportsGridName.Tools).getFields()));
        assertTrue(settings.getReportGridMetadata(ReportsGridName.Settings).getGrid().getColumns().length > 0);
        assertTrue(Arrays.stream(settings.getParamModules()).anyMatch(m -> "documents".equals(m.getText())));
    }

    private static RecordValue setting(ReportSetting[] settings, String name) {
        return Arrays.stream(settings).filter(s -> s.getPropertyId().equals(name)).findFirst().orElseThrow().getRecordValue();
    }

    private static String chart(ChartMetadata chart) {
        return Arrays.stream(chart.getSeries()).map(s -> s.getTitle() + ": " + Arrays.stream(s.getPoints())
                .map(p -> p.getLabel() + "=" + (p.getY() == 0 ? "0" : String.format(java.util.Locale.ROOT, "%.2f", p.getY())))
                .collect(Collectors.joining(" "))).collect(Collectors.joining("; "));
    }
}
