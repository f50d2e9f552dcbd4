package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.config.model.PersonalAccount;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.dbview.model.Script;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.config.ComConfigGateway;
import ru.ralvotec.abi.gateway.impl.com.connection.ComConnectionConfigGateway;
import ru.ralvotec.abi.gateway.impl.com.dbview.ComDBViewGateway;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.impl.com.recycle.ComRecycleGateway;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.impl.com.support.ComSupportGateway;
import ru.ralvotec.abi.gateway.recycle.model.RecycleMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.security.model.SecurityObject;
import ru.ralvotec.abi.gateway.security.model.SecurityObjectRights;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.gateway.support.model.SupportRequestInfo;
import ru.ralvotec.abi.gateway.support.model.SupportRequestParams;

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
