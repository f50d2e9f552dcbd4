package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.impl.com.common.ComTableGateway;
import ru.ralvotec.abi.gateway.impl.com.refbook.ComRefBooksGateway;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBookDetailMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;

/**
 * A reference book's detail tab and note (the banks' correspondent accounts and note), through the program's own
 * gateways against the stand-in started on a free loopback port.
 */
class StimateRefBookDetailsThroughGatewayTest {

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
    void banksShowEachBanksAccountsAndNoteAndKeepAnAddedAccountAndAChangedNote() {
        ComRefBooksGateway refBooks = standIn.wire(new ComRefBooksGateway());
        RefBookMetadata banks = refBooks.getRefBookMetadata("2", "storobj", "0", null);
        RefBookDetailMetadata detail = banks.getDetails()[0];
        assertEquals("Корреспондентские счета", detail.getCaption());
        assertEquals("bankaccounts", detail.getObjType());
        assertEquals(List.of("ID", "Счет", "Банк-корреспондент"), List.of(detail.getFields()));
        assertEquals("Примечание", banks.getNotes()[0].getCaption());
        String note = banks.getNotes()[0].getId();

        // the detail grid asks the accounts of the bank selected in the master grid (GroupID)
        ComTableGateway table = standIn.wire(new ComTableGateway());
        RpcRequestBuilder accounts = new RpcRequestBuilder("storobj", "HandleTable");
        assertEquals(List.of("30101810400000000225", "30101810000000000001"), column(records(table, accounts, "1", detail.getFields()), "Счет"));
        assertEquals(List.of("30101810700000000187"), column(records(table, accounts, "2", detail.getFields()), "Счет"));
        Record blank = new Record();
        table.sendCommands(List.of(detailOf(accounts.createSaveRecordRequest(changes(Map.of("Счет", "30101810100000000999")), blank)
                .addCommandContent("NewRecord", 1), "2")));
        assertEquals(List.of("30101810700000000187", "30101810100000000999"), column(records(table, accounts, "2", detail.getFields()), "Счет"));
        assertEquals(2, records(table, accounts, "1", detail.getFields()).getRecords().length);

        // the note: its text for each bank, the one saved with the bank's record kept
        assertEquals("Основной банк расчетов", refBooks.getValueColumn("storobj", "HandleTable", "", "1", note).getText());
        RpcRequestBuilder bankGrid = new RpcRequestBuilder("storobj", "HandleTable");
        Record bank = records(table, bankGrid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50)
                .addParameter("ObjType", "banks"), banks.getFields()).getRecords()[1];
        table.sendCommands(List.of(bankGrid.createSaveRecordRequest(changes(Map.of(note, "Проверен")), bank).addParameter("ObjType", "banks")));
        assertEquals("Проверен", refBooks.getValueColumn("storobj", "HandleTable", "", "2", note).getText());
        assertEquals("Основной банк расчетов", refBooks.getValueColumn("storobj", "HandleTable", "", "1", note).getText());
    }

    private static RpcRequest detailOf(RpcRequest request, String bank) {
        return request.addParameter("ObjType", "bankaccounts").addParameter("GroupID", bank);
    }

    private static RecordSet records(ComTableGateway table, RpcRequestBuilder grid, String bank, String[] fields) {
        return records(table, detailOf(grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50), bank), fields);
    }

    private static RecordSet records(ComTableGateway table, RpcRequest request, String[] fields) {
        return RecordUtils.expandRecordSet(table.sendCommandsWithResult(RecordSetWrapper.class, List.of(request), null).getRecordSet(), fields);
    }

    /** The record set of a grid save: the changed fields and their values (RecordSetControl.createRecordSet). */
    static RecordSet changes(Map<String, String> values) {
        RecordSet recordSet = new RecordSet();
        recordSet.setAttributes(values.keySet().toArray(new String[0]));
        Record record = new Record();
        record.setData(values.values().stream().map(v -> new RecordValue("0", v)).toArray(RecordValue[]::new));
        recordSet.setRecords(new Record[] { record });
        return recordSet;
    }

    static List<String> column(RecordSet recordSet, String field) {
        return Arrays.stream(recordSet.getRecords()).map(r -> r.getText(field)).collect(Collectors.toList());
    }
}
