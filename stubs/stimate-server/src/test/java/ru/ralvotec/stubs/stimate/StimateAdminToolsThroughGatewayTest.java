package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralvotec.stubs.stimate.StimateRefBookDetailsThroughGatewayTest.changes;
import static ru.ralvotec.stubs.stimate.StimateRefBookDetailsThroughGatewayTest.column;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.config.model.PersonalAccount;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.dbview.model.Script;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComTableGateway;
import ru.ralvotec.abi.gateway.impl.com.config.ComConfigGateway;
import ru.ralvotec.abi.gateway.impl.com.connection.ComConnectionConfigGateway;
import ru.ralvotec.abi.gateway.impl.com.dbview.ComDBViewGateway;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.impl.com.recycle.ComRecycleGateway;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.impl.com.support.ComSupportGateway;
import ru.ralvotec.abi.gateway.recycle.model.RecycleMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.security.model.SecurityObject;
import ru.ralvotec.abi.gateway.security.model.SecurityObjectRights;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.gateway.support.model.SupportRequestInfo;
import ru.ralvotec.abi.gateway.support.model.SupportRequestParams;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;

/**
 * The stand-in's administration tools (recycle bin, password change, rights…) through the program's own gateways
 * against the stand-in started on a free loopback port.
 */
class StimateAdminToolsThroughGatewayTest {

    private StandInGateways standIn;
    private DispatchGatewayClient client;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        client = standIn.client;
        standIn.login("Иванов", "ivanov", "Бухгалтерия");
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    private ComSecurityGateway security() {
        return standIn.security();
    }

    @Test
    void documentDeletedGoesToTheRecycleBinAndIsRestoredFromIt() {
        ComDocumentsGateway documents = standIn.wire(new ComDocumentsGateway());
        documents.deleteDocuments("1", "payments", new String[] { "1" });
        assertEquals(List.of("АО Василёк"), receivers(documents));

        ComRecycleGateway recycle = new ComRecycleGateway();
        recycle.setClient(client);
        RecycleMetadata metadata = recycle.getRecycleMetadata("4", "1");
        // the preview is the bin's document table of the record, on the bin's page
        assertEquals("recycle1", metadata.getObjType());
        assertEquals("1", metadata.getId());
        assertEquals("Платёжные поручения", documents.getDocumentsMetadata(metadata.getPageId(), metadata.getObjType(), true).getCaption());
        assertEquals(List.of("ООО Ромашка"), receivers(documents, metadata.getPageId(), metadata.getObjType()));
        recycle.restoreRecords("4", List.of("1"));

        assertEquals(List.of("ООО Ромашка", "АО Василёк"), receivers(documents));
        assertThrows(StimateResponseErrorException.class, () -> recycle.restoreRecords("4", List.of("1")));
    }

    @Test
    void changedPasswordLogsInAndTheOldOneAndAWrongOldOneAreRefused() {
        ComSecurityGateway security = security();
        StimateResponseErrorException wrong = assertThrows(StimateResponseErrorException.class,
                () -> security.changePassword("petrova", "secret"));
        assertTrue(wrong.getOriginalMessage().contains("Неверный старый пароль"), wrong.getOriginalMessage());

        security.changePassword("ivanov", "secret");

        assertThrows(StimateResponseErrorException.class,
                () -> security().login("demo.drx", "Иванов", "ivanov", "Бухгалтерия", "127.0.0.1", "JUnit"));
        assertTrue(security().login("demo.drx", "Иванов", "secret", "Бухгалтерия", "127.0.0.1", "JUnit").isAuthenticated());
    }

    @Test
    void groupAndOrganizationAddedToTheConfigurationFileAreReadBackWithAUserInThem() {
        ComConnectionConfigGateway connections = standIn.wire(new ComConnectionConfigGateway());
        ConnectionUser group = new ConnectionUser();
        group.setRights(4);
        group.setRussName("Бухгалтеры");
        connections.addUser("demo.drx", group);
        ConnectionOrganization organization = connections.addOrganization("demo.drx", new ConnectionOrganization(-1, "Филиал"));
        organization.setName("Филиал № 1");
        connections.updateOrganization("demo.drx", organization);

        ConnectionUser petrova = connections.findUserByName("demo.drx", "Петрова");
        petrova.setGroupName("Бухгалтеры");
        petrova.setOrgTypeCls(organization.getId());
        connections.updateUser("demo.drx", petrova);

        assertEquals(List.of("Бухгалтеры"), connections.getUsers("demo.drx").stream().filter(ConnectionUser::isGroup)
                .map(ConnectionUser::getRussName).collect(Collectors.toList()));
        assertEquals(List.of("Филиал № 1"), connections.getOrganizations("demo.drx").stream().map(ConnectionOrganization::getName)
                .collect(Collectors.toList()));
        petrova = connections.findUserById("demo.drx", petrova.getId());
        assertEquals("Бухгалтеры", petrova.getGroupName());
        assertEquals(organization.getId(), petrova.getOrgTypeCls().intValue());
        assertEquals(List.of("Бухгалтерия"), petrova.getWorkplaces());
    }

    @Test
    void rightsSetOnASecurityObjectAreReadBack() {
        ComSecurityGateway security = security();
        SecurityObject banks = Arrays.stream(security.getSecurityObjects()).filter(o -> "Банки".equals(o.getName())).findFirst().get();
        assertEquals(1, security.getUserRights("Петрова", banks.getIndex(), null));

        security.setUserRights("Петрова", banks.getIndex(), null, 3);

        assertEquals(3, security.getUserRights("Петрова", banks.getIndex(), null));
        SecurityObjectRights[] all = security.getUserAllRights("Петрова");
        assertEquals(1, all.length);
        assertEquals("2281", all[0].getObjType());
        assertEquals(3, all[0].getRights());
    }

    @Test
    void dbViewListsConnectionsAndKeepsAChangedScriptWhoseDataFollowsIt() {
        ComDBViewGateway dbView = new ComDBViewGateway();
        dbView.setClient(client);
        assertEquals(List.of("Основная", "Архив"), dbView.getConnections());
        Script script = dbView.getScript("1");
        assertEquals("Основная", script.getConnName());
        assertEquals(List.of("ID", "Номер", "Получатель", "Сумма"), List.of(dbView.getTableMetadata("1").getFields()));

        script.setValue("select Получатель from payments");
        dbView.saveScript(script);

        assertEquals("select Получатель from payments", dbView.getScript("1").getValue());
        assertEquals(List.of("ID", "Получатель"), List.of(dbView.getTableMetadata("1").getFields()));
        script.setValue("delete from payments");
        dbView.saveScript(script);
        assertThrows(StimateResponseErrorException.class, () -> dbView.getTableMetadata("1"));
    }

    @Test
    void dbViewKeepsTheGridsEditsPendingTillTheyAreCancelledOrCommittedToTheScriptsColumnsOfItsTable() {
        ComTableGateway table = standIn.wire(new ComTableGateway());
        ComStimateCommonGateway common = standIn.wire(new ComStimateCommonGateway());
        // DataView's requests: the script's id on each (DataViewRequestBuilder); its commit and cancel read the Result's attributes
        RpcRequestBuilder grid = new RpcRequestBuilder("dbview", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return request.addParameter("ID", "1").addParameter("Refresh", "0");
            }
        };
        String[] fields = { "ID", "Номер", "Получатель", "Сумма" };
        for (String end : List.of("CancelUpdates", "CommitUpdates")) {
            // a changed cell, a new row, the second row deleted by its index
            Record first = RecordUtils.expandRecordSet(rows(table, grid).getRecordSet(), fields).getRecords()[0];
            table.sendCommands(List.of(grid.createSaveRecordRequest(changes(Map.of("Получатель", "ООО Ромашка Плюс")), first)));
            table.sendCommands(List.of(grid.createSaveRecordRequest(changes(Map.of("Номер", "3", "Получатель", "ООО Лютик")),
                    new Record()).addCommandContent("NewRecord", 1)));
            // DataView's delete: RecordIndex alone
            assertTrue(table.sendCommandsWithResult(RecordSetWrapper.class, List.of(grid.createRefreshRequest()
                    .setCommand(new RpcCommand("DeleteRecord").addContent("RecordIndex", 1))), null).isUpdatesPending());
            RecordSetWrapper pending = rows(table, grid);
            assertTrue(pending.isUpdatesPending());
            assertEquals(List.of("ООО Ромашка Плюс", "ООО Лютик"),
                    column(RecordUtils.expandRecordSet(pending.getRecordSet(), fields), "Получатель"));
            assertEquals(List.of("ООО Ромашка", "АО Василёк"), receivers(standIn.wire(new ComDocumentsGateway())));

            RpcRequest request = "CommitUpdates".equals(end) ? grid.createCommitUpdatesRequest() : grid.createCancelUpdatesRequest();
            assertEquals("2", common.sendCommandsReturnHashMap(new RpcRequest[] { request }, "result").get("RecordCount"));
            assertFalse(rows(table, grid).isUpdatesPending());
        }
        assertEquals(List.of("ООО Ромашка Плюс", "ООО Лютик"), receivers(standIn.wire(new ComDocumentsGateway())));
        // the audit log: the committed changes alone, each record with the columns the script has not left as they were
        common.sendCommand(new RpcRequest("audit", "ApplyAuditParams")
                .addParameter("StartDate", LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))));
        RecordSet log = RecordUtils.expandRecordSet(rows(table, new RpcRequestBuilder("audit", "HandleTable")).getRecordSet(),
                new String[] { "ID", "EVENTTYPE", "OBJECTID", "EVENTINFO" });
        assertEquals(List.of("Изменение записи", "Изменение записи", "Удаление записи"), column(log, "EVENTTYPE"));
        assertEquals(List.of("1", "3", "2"), column(log, "OBJECTID"));
        assertEquals("Номер: 1; Получатель: ООО Ромашка Плюс; Сумма: 1200.00; Состояние: 12; Doc$DSign: ; Банк: ПАО Сбербанк; "
                + "Назначение: Договор № 15, ноябрь 2026, без НДС", log.getRecords()[0].getText("EVENTINFO"));
    }

    private static RecordSetWrapper rows(ComTableGateway table, RpcRequestBuilder grid) {
        return table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50)), null);
    }

    @Test
    void supportRequestsAreSentListedAndClosed() {
        ComSupportGateway support = new ComSupportGateway();
        support.setClient(client);
        for (String theme : List.of("Не печатается поручение", "Нет банка в справочнике")) {
            SupportRequestParams params = new SupportRequestParams();
            params.setTheme(theme);
            params.setDescription("Подробности: " + theme);
            assertTrue(support.sendToSupport(params).isSuccess());
        }
        SupportRequestInfo[] all = support.getSupportRequestsList(false, true);
        assertEquals(List.of("Не печатается поручение", "Нет банка в справочнике"),
                Arrays.stream(all).map(SupportRequestInfo::getTheme).collect(Collectors.toList()));

        assertEquals("5", support.closeSupportRequest(all[0].getId(), 1, 5, "Спасибо").getRating());

        SupportRequestInfo[] active = support.getSupportRequestsList(true, true);
        assertEquals(List.of("Нет банка в справочнике"), Arrays.stream(active).map(SupportRequestInfo::getTheme).collect(Collectors.toList()));
    }

    @Test
    void personalAccountGivesTheSectionsPage() {
        ComConfigGateway config = new ComConfigGateway(standIn.gson, security());
        config.setClient(client);
        PersonalAccount account = config.getPersonalAccountContent("222");
        assertTrue(account.getContent().contains("Мои платежи"), account.getContent());
        assertThrows(StimateResponseErrorException.class, () -> config.getPersonalAccountContent("999"));
    }

    private static List<String> receivers(ComDocumentsGateway documents) {
        return receivers(documents, "1", "payments");
    }

    private static List<String> receivers(ComDocumentsGateway documents, String sectionId, String docCfgId) {
        RecordSetPageInfo page = new RecordSetPageInfo();
        page.setOffset(0);
        page.setLimit(50);
        RecordSet records = documents.getDocuments(sectionId, docCfgId, null, page, null);
        return Arrays.stream(records.getRecords()).map(r -> r.getData()[2].getText()).collect(Collectors.toList());
    }
}
