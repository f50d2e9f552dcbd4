package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.audit.ComAuditGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComObjectGroupsGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComTableGateway;
import ru.ralvotec.abi.gateway.impl.com.project.ComProjectGateway;
import ru.ralvotec.abi.gateway.impl.com.refbook.ComRefBooksGateway;
import ru.ralvotec.abi.gateway.project.model.StimateNotification;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;

/**
 * The stand-in's areas beyond the login, through the program's own gateways against the stand-in started on a free
 * loopback port.
 */
class StimateAreasThroughGatewayTest {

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

    @Test
    void auditLogTableGivesItsLayoutAndRecordsAndKeepsAddedChangedAndDeletedRecords() {
        ComRefBooksGateway refBooks = new ComRefBooksGateway();
        refBooks.setClient(client);
        RefBookMetadata metadata = refBooks.getRefBookMetadata("3", "audit", "0", null);
        assertEquals("2004", metadata.getObjType());
        String[] fields = metadata.getFields();
        assertEquals(List.of("ID", "EVENTTIME", "CONFIGNAME", "USERNAME"), List.of(fields).subList(0, 4));

        ComTableGateway table = standIn.wire(new ComTableGateway());
        // the audit view's grid: audit~HandleTable with no object type, the module's table
        RpcRequestBuilder grid = new RpcRequestBuilder("audit", "HandleTable");
        assertEquals(List.of("Иванов", "Иванов", "Петрова"), column(records(table, grid, fields), "USERNAME"));

        Record blank = RecordUtils.expandRecordSet(table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(grid.createCreateRecordRequest(false, null)), null).getRecordSet(), fields).getRecords()[0];
        Map<String, RecordValue> values = new LinkedHashMap<>();
        values.put("USERNAME", new RecordValue("0", "Сидоров"));
        values.put("EVENTTYPE", new RecordValue("0", "Вход в систему"));
        table.sendCommands(List.of(grid.createSaveRecordRequest(changes(values), blank).addCommandContent("NewRecord", 1)));

        Record first = records(table, grid, fields).getRecords()[0];
        table.sendCommands(List.of(grid.createSaveRecordRequest(changes(Map.of("EVENTINFO", new RecordValue("0", "Проверено"))), first)));
        table.sendCommands(Arrays.asList(grid.createDeleteRequest(List.of(records(table, grid, fields).getRecords()[1]))));

        RecordSet after = records(table, grid, fields);
        assertEquals(List.of("Иванов", "Петрова", "Сидоров"), column(after, "USERNAME"));
        assertEquals("Проверено", after.getRecords()[0].getText("EVENTINFO"));
        assertEquals("Вход в систему", after.getRecords()[2].getText("EVENTTYPE"));
    }

    @Test
    void groupTreeTakesInsertedRenamedAndDeletedGroups() {
        ComObjectGroupsGateway groups = new ComObjectGroupsGateway();
        groups.setClient(client);
        ComStimateCommonGateway common = new ComStimateCommonGateway();
        common.setClient(client);
        RpcRequest tree = new RpcRequest("storobj", "GetGroupTree").addParameter("SectionID", "2").addParameter("ObjType", "0");
        assertEquals(List.of("banks"), ids(groups.getGroupTree(tree).getItems()));

        // as the group panel sends them: Insert answers the new group's ID, Modify and Delete name it
        String moscow = common.sendCommandReturnStringFromAttribute(new RpcRequest("storobj", "ChangeTreeNodes").addParameter("ID", "0")
                .addParameter("Text", "Москва").addParameter("Command", "Insert"), null, "ID");
        String center = common.sendCommandReturnStringFromAttribute(new RpcRequest("storobj", "ChangeTreeNodes").addParameter("ID", "0")
                .addParameter("Text", "Центр").addParameter("ParentID", moscow).addParameter("Command", "Insert"), null, "ID");
        common.sendCommand(new RpcRequest("storobj", "ChangeTreeNodes").addParameter("ID", moscow).addParameter("Text", "Москва и область")
                .addParameter("Command", "Modify"));
        // the section's table holds the groups, so its records without a group stay listed
        TreeItem[] top = groups.getGroupTree(tree.addParameter("recursion", "1")).getItems();
        assertEquals(List.of("banks"), ids(top));
        // after the banks' own groups (stimate-refsearch.json)
        TreeItem inserted = top[0].getItems()[top[0].getItems().length - 1];
        assertEquals("Москва и область", inserted.getText());
        assertEquals(List.of(center), ids(inserted.getItems()));

        common.sendCommand(new RpcRequest("storobj", "ChangeTreeNodes").addParameter("ID", center).addParameter("Command", "Delete"));
        assertNull(groups.getGroupTree(new RpcRequest("storobj", "GetGroupTree").addParameter("SectionID", "2")
                .addParameter("ObjType", "0").addParameter("GroupId", moscow)).getItems());
    }

    private static List<String> ids(TreeItem[] items) {
        return Arrays.stream(items).map(TreeItem::getId).collect(Collectors.toList());
    }

    @Test
    void pingBringsTheUsersNotificationUntilTheUserDeletesIt() {
        ComProjectGateway project = new ComProjectGateway();
        project.setClient(client);
        StimateNotification[] notifications = project.ping().getNotifications();
        assertEquals(1, notifications.length);
        assertEquals("Поручение № 2 ждёт подписи", notifications[0].getText());

        ComAuditGateway audit = new ComAuditGateway();
        audit.setClient(client);
        audit.deleteNotification(notifications[0].getId());
        assertNull(project.ping().getNotifications());
    }

    private static RecordSet records(ComTableGateway table, RpcRequestBuilder grid, String[] fields) {
        return RecordUtils.expandRecordSet(table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50)), null).getRecordSet(), fields);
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

    private static List<String> column(RecordSet recordSet, String field) {
        return Arrays.stream(recordSet.getRecords()).map(r -> r.getText(field)).collect(Collectors.toList());
    }
}
