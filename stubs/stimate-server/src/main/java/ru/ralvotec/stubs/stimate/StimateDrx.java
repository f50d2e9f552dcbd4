/*
 * Part of the Stimate server stand-in (see StimateServer): the configuration file (.drx) it hands out
 * by project~loadDBX, written with the project's own STIML and .trs writers: a tree whose sections
 * (ssUsers, ssWorkSpace, ssWorkPlace, ssSysParams, ssDBParams, ssOrgs) each carry one record set.
 */
package ru.ralvotec.stubs.stimate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import ru.ralvotec.abi.gateway.connection.BinaryConnectionConfigResource;
import ru.ralvotec.abi.gateway.connection.drx.DrxConnectionConfig;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlWriter;
import ru.ralvotec.abi.gateway.trs.TrsColumn;
import ru.ralvotec.abi.gateway.trs.TrsColumnDataTypes;
import ru.ralvotec.abi.gateway.trs.TrsRecord;
import ru.ralvotec.abi.gateway.trs.TrsRecordValue;
import ru.ralvotec.abi.gateway.trs.TrsWriter;

final class StimateDrx {

    private StimateDrx() {
    }

    /** The .drx of a configuration as its data describes it. */
    static byte[] write(StimateData.Configuration config) {
        Node root = new Node("drx");
        List<TrsRecord> users = new ArrayList<>();
        List<TrsRecord> workSpace = new ArrayList<>();
        Set<String> workplaces = new LinkedHashSet<>();
        for (int i = 0; i < config.users.size(); i++) {
            StimateData.User user = config.users.get(i);
            users.add(TrsRecord.from(TrsRecordValue.fromInt(i + 1), TrsRecordValue.fromString(user.name),
                    TrsRecordValue.fromString(user.name), TrsRecordValue.fromString(user.password), TrsRecordValue.fromInt(user.rights),
                    TrsRecordValue.fromString(""), TrsRecordValue.fromNumber(null), TrsRecordValue.fromString("")));
            for (String workplace : user.workplaces) {
                workSpace.add(TrsRecord.from(TrsRecordValue.fromInt(i + 1), TrsRecordValue.fromString(workplace)));
                workplaces.add(workplace);
            }
        }
        List<TrsRecord> workPlace = new ArrayList<>();
        workplaces.forEach(w -> workPlace.add(TrsRecord.from(TrsRecordValue.fromString(w))));
        List<TrsRecord> sysParams = new ArrayList<>();
        sysParams.add(param(1, "GUID", UUID.nameUUIDFromBytes(config.name.getBytes()).toString()));
        sysParams.add(param(2, "MainCfg", config.name));
        sysParams.add(param(3, "Application", "Stimate"));
        List<TrsRecord> dbParams = new ArrayList<>();
        config.dbParams.forEach((name, value) -> dbParams.add(TrsRecord.from(TrsRecordValue.fromInt(dbParams.size() + 1),
                TrsRecordValue.fromString(name), TrsRecordValue.fromString(value), TrsRecordValue.fromInt(1))));

        root.addNode(section("ssUsers", users, "id:I", "RussName", "EngName", "Password", "Rights:I", "Serial", "OrgTypeCls:I", "GroupName"));
        root.addNode(section("ssWorkSpace", workSpace, "UserID:I", "WorkPlace"));
        root.addNode(section("ssWorkPlace", workPlace, "WorkPlace"));
        root.addNode(section("ssSysParams", sysParams, "id:I", "Name", "Value"));
        root.addNode(section("ssDBParams", dbParams, "id:I", "Name", "Value", "ConnIndex:I"));
        root.addNode(section("ssOrgs", new ArrayList<>(), "id:I", "Name", "Server"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new StimlWriter(out).write(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The users of a .drx, read through the program's own reader. */
    static List<ConnectionUser> users(byte[] drx) {
        try {
            return new DrxConnectionConfig(new BinaryConnectionConfigResource(drx)).getUsers();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static TrsRecord param(int id, String name, String value) {
        return TrsRecord.from(TrsRecordValue.fromInt(id), TrsRecordValue.fromString(name), TrsRecordValue.fromString(value));
    }

    /** A section node: "Name" is a string column, "Name:I" an integer one. */
    private static Node section(String name, List<TrsRecord> records, String... columns) {
        List<TrsColumn> trsColumns = new ArrayList<>();
        for (String column : columns) {
            TrsColumn trsColumn = new TrsColumn();
            boolean integer = column.endsWith(":I");
            trsColumn.setName(integer ? column.substring(0, column.length() - 2) : column);
            trsColumn.setDataType(integer ? TrsColumnDataTypes.ftInteger : TrsColumnDataTypes.ftString);
            trsColumn.setSize(integer ? 4 : 255);
            trsColumns.add(trsColumn);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new TrsWriter(out, trsColumns).write(records);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Node node = new Node(name);
        node.setData(out.toByteArray());
        return node;
    }
}
