package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.FileSystemUtils;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.config.model.StimateConfiguration;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.common.ComObjectGroupsGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComTableGateway;
import ru.ralvotec.abi.gateway.impl.com.config.ComConfigGateway;
import ru.ralvotec.abi.gateway.impl.com.connection.ComConnectionConfigGateway;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.impl.com.project.ComProjectGateway;
import ru.ralvotec.abi.gateway.impl.com.refbook.ComRefBooksGateway;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.security.model.AuthenticationResult;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.modules.stimate.common.web.servlets.StimateFileProxyServlet;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsRpcRequestBuilder;
import ru.ralvotec.common.vfs.impl.DefaultVirtualFileSystem;
import ru.ralvotec.common.vfs.storage.fs.FsStorage;

/**
 * The program's Stimate login, through its own gateways (the dispatch context of
 * gw-com-dispatch-context.xml) against the stand-in started on a free loopback port.
 */
class StimateLoginThroughGatewayTest {

    private StandInGateways standIn;
    private DispatchGatewayClient client;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        client = standIn.client;
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    private ComSecurityGateway security() {
        return standIn.security();
    }

    @Test
    void loginPageListsThenUserLogsInAndSeesTheSections() {
        ComSecurityGateway security = security();
        assertEquals(List.of("demo.drx"), security.getConfigurations());
        assertEquals(List.of("Иванов", "Петрова", "Смирнов"),
                security.getConfigurationUsers("demo.drx").stream().map(u -> u.getName()).collect(Collectors.toList()));
        assertEquals(List.of("Бухгалтерия", "Кадры"),
                security.getUserWorkplaces("demo.drx", "Иванов").stream().map(w -> w.getName()).collect(Collectors.toList()));

        AuthenticationResult result = security.login("demo.drx", "Иванов", "ivanov", "Кадры", "127.0.0.1", "JUnit");

        assertTrue(result.isAuthenticated());
        assertTrue(result.isAdminRight());
        assertEquals("Кадры", security.getStimateSessionInfo(result.getSessionId()).getWorkplace());
        ComProjectGateway project = new ComProjectGateway();
        project.setClient(client);
        assertEquals(List.of("Документы", "Банки", "Журнал аудита", "Сервис"),
                project.getSections().stream().map(Section::getName).collect(Collectors.toList()).subList(0, 4));
    }

    @Test
    void documentTableListsItsRecordsAndAnAddedRecordAfterRefresh() {
        standIn.login("Петрова", "petrova", "Бухгалтерия");
        ComDocumentsGateway documents = standIn.wire(new ComDocumentsGateway());
        RecordSetPageInfo page = new RecordSetPageInfo();
        page.setOffset(0);
        page.setLimit(50);

        RecordSet before = documents.getDocuments("1", "payments", null, page, null);
        assertEquals(List.of("ООО Ромашка", "АО Василёк"), column(before, 2));

        RecordSet created = documents.prepareDocument("1", "payments", null);
        created.getRecords()[0].setData(new RecordValue[] { new RecordValue("0", ""), new RecordValue("0", "3"),
                new RecordValue("0", "ИП Лютиков"), new RecordValue("0", "99.90") });
        documents.putDocument("1", "payments", null, created);

        RecordSetConfig refresh = new RecordSetConfig();
        refresh.setCallRefresh(true);
        RecordSet after = documents.getDocuments("1", "payments", null, page, refresh);
        assertEquals(List.of("ООО Ромашка", "АО Василёк", "ИП Лютиков"), column(after, 2));
        // the grid's context menu asks the record's menu state as it opens
        assertEquals(0, documents.getDocumentMenuState("payments", "1", false).getMenuItemStatuses().length);
    }

    @Test
    void workspaceShowsTheStartPageAndTheSectionsWithTheirTablesAndIcons() throws Exception {
        ComSecurityGateway security = security();
        security.login("demo.drx", "Петрова", "petrova", "Бухгалтерия", "127.0.0.1", "JUnit");
        ComConfigGateway config = new ComConfigGateway(standIn.gson, security);
        config.setClient(client);
        StimateConfiguration configuration = config.getConfiguration();
        assertEquals("demo", configuration.getConfigId());
        assertEquals("demo.drx", configuration.getConfigName());
        assertTrue(configuration.isStartPagePresents());
        assertTrue(config.getStartPage().getContent().contains("Демонстрационная конфигурация"));
        // no single sign-on: the SSO metadata provider finds no identity provider
        assertNull(config.getSsoConfig().getSsoServiceLocation());

        ComProjectGateway project = new ComProjectGateway();
        project.setClient(client);
        Section documentsSection = project.getSections().get(0);
        assertEquals("payments", documentsSection.getDocuments()[0].getDocCfgId());
        assertEquals("Платёжные поручения", documentsSection.getDocuments()[0].getName());
        // the workspace makes the opened section the session's active one
        ComStimateCommonGateway common = new ComStimateCommonGateway();
        common.setClient(client);
        common.setActiveSection(documentsSection.getId());

        // the section icon, as the workspace loads it through the image servlet (/assets/<image>)
        Path cache = Files.createTempDirectory("stimate-images");
        StimateFileProxyServlet images = new StimateFileProxyServlet();
        images.setStimateServerDefaultHost("127.0.0.1:" + standIn.server.getPort());
        images.setVirtualFileSystem(new DefaultVirtualFileSystem(new FsStorage(cache.toString())));
        images.init();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/assets/" + documentsSection.getImage());
        request.setPathInfo("/" + documentsSection.getImage());
        StimateSessionManager.setWebStimateSession(request, StimateSession.create());
        MockHttpServletResponse response = new MockHttpServletResponse();
        images.service(request, response);
        assertEquals(200, response.getStatus());
        assertTrue(Files.exists(cache.resolve("stimate/images/" + documentsSection.getImage())));
        FileSystemUtils.deleteRecursively(cache);
    }

    @Test
    void documentTableOpensWithItsLayoutFindsARecordByKeyAndDeletesIt() {
        standIn.login("Петрова", "petrova", "Бухгалтерия");
        ComDocumentsGateway documents = standIn.wire(new ComDocumentsGateway());
        DocumentMetadata metadata = documents.getDocumentsMetadata("1", "payments", true);
        assertEquals("Платёжные поручения", metadata.getCaption());
        assertEquals(List.of("ID", "Номер", "Получатель", "Сумма", "Состояние", "Doc$DSign", "Банк", "Назначение", "Status"), List.of(metadata.getFields()));
        // the grid offers a header's sort where the stand-in sorts (not the status, StimateDocumentStatuses)
        assertTrue(Arrays.stream(metadata.getGrid().getColumns()).filter(c -> !"Status".equals(c.getFieldName())).allMatch(ColumnMetadata::isSortable));

        // the grid's load of one record: Refresh on its key gives its index, GetRecords reads it there
        ComTableGateway table = new ComTableGateway();
        table.setClient(client);
        RpcRequest refresh = new RpcRequest("documents", "HandleDocument").addParameter("SectionID", "1")
                .addParameter("DocCfgID", "payments").setCommand(new RpcCommand("Refresh"));
        RpcRequest getRecords = new RpcRequest("documents", "HandleDocument").addParameter("SectionID", "1")
                .addParameter("DocCfgID", "payments").setCommand(new RpcCommand("GetRecords"));
        RecordSetWrapper found = table.getRecordsById(refresh, getRecords, new String[] { "2" }, "^");
        assertEquals(List.of("АО Василёк"), column(found.getRecordSet(), 2));

        documents.deleteDocuments("1", "payments", new String[] { "1" });
        RecordSetPageInfo page = new RecordSetPageInfo();
        page.setOffset(0);
        page.setLimit(50);
        assertEquals(List.of("АО Василёк"), column(documents.getDocuments("1", "payments", null, page, null), 2));
    }

    @Test
    void documentGridAddsARecordAndSavesOneChangedValueOfAnother() {
        standIn.login("Петрова", "petrova", "Бухгалтерия");
        ComTableGateway table = standIn.wire(new ComTableGateway());
        DocumentsRpcRequestBuilder grid = new DocumentsRpcRequestBuilder(DocumentContext.forMaster("payments", "1"));
        String[] fields = { "ID", "Номер", "Получатель", "Сумма" };

        // as the grid's createRecord and saveNewRecord send it: every value of the new record, NewRecord=1
        RecordSetWrapper created = table.sendCommandsWithResult(RecordSetWrapper.class, List.of(grid.createCreateRecordRequest(false, null)), null);
        Record blank = RecordUtils.expandRecordSet(created.getRecordSet(), fields).getRecords()[0];
        assertEquals(0, blank.getProperty("Сумма").getState());
        Map<String, RecordValue> values = new LinkedHashMap<>();
        values.put("Номер", new RecordValue("0", "3"));
        values.put("Получатель", new RecordValue("0", "ИП Лютиков"));
        values.put("Сумма", new RecordValue("0", "99.90"));
        RpcRequest saveNew = grid.createSaveRecordRequest(changes(values), blank);
        saveNew.getCommand().addContent("NewRecord", 1);
        RecordSetWrapper saved = table.sendCommandsWithResult(RecordSetWrapper.class, List.of(saveNew), null);
        assertEquals(3, saved.getRecordCount());
        assertEquals(2, saved.getRecordIndex());

        // a changed record brings only its changed value
        RecordSetWrapper firstPage = table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 1)), null);
        Record first = RecordUtils.expandRecordSet(firstPage.getRecordSet(), fields).getRecords()[0];
        table.sendCommands(List.of(grid.createSaveRecordRequest(changes(Map.of("Сумма", new RecordValue("0", "1500.00"))), first)));

        RecordSetWrapper refreshed = table.sendCommandsWithResult(RecordSetWrapper.class, List.of(grid.createRefreshRequest(),
                grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50)), null);
        assertEquals(List.of("ООО Ромашка", "АО Василёк", "ИП Лютиков"), column(refreshed.getRecordSet(), 2));
        assertEquals(List.of("1500.00", "350.50", "99.90"), column(refreshed.getRecordSet(), 3));

        // a column header sorts the records by their sums, upwards, then downwards
        assertEquals(List.of("99.90", "350.50", "1500.00"), column(sorted(table, grid, "Сумма"), 3));
        assertEquals(List.of("1500.00", "350.50", "99.90"), column(sorted(table, grid, "-Сумма"), 3));
    }

    @Test
    void documentGridCopiesAPaymentAndListsTheCopy() {
        standIn.login("Петрова", "petrova", "Бухгалтерия");
        ComTableGateway table = standIn.wire(new ComTableGateway());
        DocumentsRpcRequestBuilder grid = new DocumentsRpcRequestBuilder(DocumentContext.forMaster("payments", "1"));
        RecordSetWrapper firstPage = table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 1)), null);
        Record first = RecordUtils.expandRecordSet(firstPage.getRecordSet(), new String[] { "ID", "Номер", "Получатель", "Сумма" }).getRecords()[0];

        // as the grid's Создать копию документа sends it: the copy's new id comes back for the grid to select
        RecordSetWrapper copied = table.sendCommandsWithResult(RecordSetWrapper.class, List.of(grid.createCopyRequest(List.of(first))), null);
        assertEquals("3", copied.getCopiedIds());
        RecordSetWrapper listed = table.sendCommandsWithResult(RecordSetWrapper.class, List.of(grid.createRefreshRequest(),
                grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50)), null);
        assertEquals(List.of("ООО Ромашка", "АО Василёк", "ООО Ромашка"), column(listed.getRecordSet(), 2));
        assertEquals(List.of("1", "2", "3"), column(listed.getRecordSet(), 0));
    }

    private static RecordSet sorted(ComTableGateway table, DocumentsRpcRequestBuilder grid, String field) {
        table.sendCommands(List.of(grid.createSortRequest(List.of(field))));
        return table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50)), null).getRecordSet();
    }

    @Test
    void documentGridSearchFindsTheRecipientsRecordsInTurnAndRefreshesOneRecord() {
        standIn.login("Петрова", "petrova", "Бухгалтерия");
        ComTableGateway table = standIn.wire(new ComTableGateway());
        DocumentsRpcRequestBuilder grid = new DocumentsRpcRequestBuilder(DocumentContext.forMaster("payments", "1"));

        // the column's search (Поиск по колонке): «ао» from the start; «о» from the start, on from a record, round to the first
        assertEquals(1, search(table, grid.createFastSearchRequest("Получатель", "ао", -1)));
        assertEquals(0, search(table, grid.createFastSearchRequest("Получатель", "о", -1)));
        assertEquals(1, search(table, grid.createFastSearchRequest("Получатель", "о", 1)));
        assertEquals(0, search(table, grid.createFastSearchRequest("Получатель", "о", 2)));
        assertEquals(-1, search(table, grid.createFastSearchRequest("Получатель", "ИП", -1)));

        // a record changed elsewhere (a signature, a tool) is read anew at its index
        standIn.server.data.configuration("demo.drx").table("documents", "payments").record("2").values.set(3, "12");
        RecordSetWrapper refreshed = table.sendCommandsWithResult(RecordSetWrapper.class, List.of(grid.creareRefreshRecordRequest("2", 1)), null);
        assertEquals(1, refreshed.getRecordIndex());
        assertEquals(2, refreshed.getRecordCount());
        assertEquals("12", RecordUtils.expandRecordSet(refreshed.getRecordSet(), new String[] { "ID", "Номер", "Получатель", "Сумма", "Состояние" })
                .getRecords()[0].getData()[4].getId());
    }

    @Test
    void documentGridColumnFilterListsTheChosenRecipientsRecordsAndClearedListsAllAgain() {
        standIn.login("Петрова", "petrova", "Бухгалтерия");
        ComDocumentsGateway documents = standIn.wire(new ComDocumentsGateway());
        // the grid offers a header's filter where the stand-in filters (not the status, StimateDocumentStatuses)
        assertTrue(Arrays.stream(documents.getDocumentsMetadata("1", "payments", true).getGrid().getColumns())
                .filter(c -> !"Status".equals(c.getFieldName())).allMatch(ColumnMetadata::isFilterable));
        ComTableGateway table = standIn.wire(new ComTableGateway());
        DocumentsRpcRequestBuilder grid = new DocumentsRpcRequestBuilder(DocumentContext.forMaster("payments", "1"));

        // the filter's list of the column's values (FilterValues), one of them applied, then the filter taken off
        RecordValue[] recipients = standIn.wire(new ComStimateCommonGateway())
                .sendCommandReturnRecordValuesFromAttribute(grid.createGetFilterValuesRequest("Получатель"), "Values");
        assertEquals(List.of("АО Василёк", "ООО Ромашка"), Arrays.stream(recipients).map(RecordValue::getText).collect(Collectors.toList()));
        assertEquals(List.of("АО Василёк"), column(filtered(table, grid, Map.of("Получатель", new RecordValue[] { recipients[0] })), 2));
        assertEquals(List.of("ООО Ромашка", "АО Василёк"), column(filtered(table, grid, Map.of()), 2));
    }

    private static RecordSet filtered(ComTableGateway table, DocumentsRpcRequestBuilder grid, Map<String, RecordValue[]> filter) {
        return table.sendCommandsWithResult(RecordSetWrapper.class, List.of(grid.createApplyFilterRequest(new HashMap<>(filter)),
                grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50)), null).getRecordSet();
    }

    private static int search(ComTableGateway table, RpcRequest request) {
        return table.sendCommandsWithResult(RecordSetWrapper.class, List.of(request), null).getRecordIndex();
    }

    /** The record set of a grid save: the changed fields and their values (RecordSetControl.createRecordSet). */
    private static RecordSet changes(Map<String, RecordValue> values) {
        RecordSet recordSet = new RecordSet();
        recordSet.setAttributes(values.keySet().toArray(new String[0]));
        Record record = new Record();
        record.setData(values.values().toArray(new RecordValue[0]));
        recordSet.setRecords(new Record[] { record });
        return recordSet;
    }

    @Test
    void referenceBookSectionReadsItsTableThroughTheTableProtocol() {
        standIn.login("Иванов", "ivanov", "Бухгалтерия");
        // the section's table is its one object group
        ComObjectGroupsGateway groups = new ComObjectGroupsGateway();
        groups.setClient(client);
        TreeItem[] tree = groups.getGroupTree(new RpcRequest("storobj", "GetGroupTree").addParameter("SectionID", "2")
                .addParameter("ObjType", "0")).getItems();
        assertEquals("banks", tree[0].getId());
        assertEquals("Банки", tree[0].getText());
        ComRefBooksGateway refBooks = new ComRefBooksGateway();
        refBooks.setClient(client);
        RefBookMetadata metadata = refBooks.getRefBookMetadata("2", "storobj", "0", null);
        assertEquals("banks", metadata.getObjType());
        assertEquals(List.of("ID", "БИК", "Наименование"), List.of(metadata.getFields()));

        ComTableGateway table = new ComTableGateway();
        table.setClient(client);
        RecordSetWrapper records = table.sendCommandsWithResult(RecordSetWrapper.class, List.of(new RpcRequest("storobj", "HandleTable")
                .addParameter("objtype", metadata.getObjType()).setCommand(new RpcCommand("GetRecords"))), null);
        assertEquals(2, records.getRecordCount());
        assertEquals(List.of("ПАО Сбербанк", "Банк ВТБ"), column(records.getRecordSet(), 2));
    }

    private static List<String> column(RecordSet recordSet, int index) {
        return Arrays.stream(recordSet.getRecords()).map(r -> r.getData()[index].getText()).collect(Collectors.toList());
    }

    @Test
    void userAddedToTheConfigurationFileLogsIn() {
        ComConnectionConfigGateway connections = new ComConnectionConfigGateway();
        connections.setClient(client);
        assertEquals("demo.drx", connections.getBasicConfiguration("demo.drx"));
        ConnectionUser user = new ConnectionUser();
        user.setId(-1);
        user.setRussName("Сидоров");
        user.setEngName("Sidorov");
        user.setPassword("sidorov");
        user.setSerial("");
        user.setGroupName("");
        user.setWorkplaces(List.of("Кадры"));
        connections.addUser("demo.drx", user);

        assertTrue(security().getConfigurationUsers("demo.drx").stream().anyMatch(u -> u.getName().equals("Сидоров")));
        assertTrue(security().login("demo.drx", "Сидоров", "sidorov", "Кадры", "127.0.0.1", "JUnit").isAuthenticated());
    }

    @Test
    void wrongPasswordOrWorkplaceIsRefused() {
        StimateResponseErrorException error = assertThrows(StimateResponseErrorException.class,
                () -> security().login("demo.drx", "Петрова", "ivanov", "Бухгалтерия", "127.0.0.1", "JUnit"));
        assertTrue(error.getOriginalMessage().contains("Неверный пароль"), error.getOriginalMessage());
        assertThrows(StimateResponseErrorException.class,
                () -> security().login("demo.drx", "Петрова", "petrova", "Кадры", "127.0.0.1", "JUnit"));
        assertFalse(client.getStimateSession().getId().isEmpty());
    }

    @Test
    void expiredPasswordIsChangedOnItsSessionThenTheNewOneLogsIn() {
        StimateResponseErrorException error = assertThrows(StimateResponseErrorException.class,
                () -> security().login("demo.drx", "Смирнов", "smirnov", "Бухгалтерия", "127.0.0.1", "JUnit"));
        assertEquals("1", error.getErrorAttributes().get("NeedNewPW"));
        security().changePassword("smirnov", "secret");
        assertThrows(StimateResponseErrorException.class,
                () -> security().login("demo.drx", "Смирнов", "smirnov", "Бухгалтерия", "127.0.0.1", "JUnit"));
        assertTrue(security().login("demo.drx", "Смирнов", "secret", "Бухгалтерия", "127.0.0.1", "JUnit").isAuthenticated());
    }
}
