package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.departments.model.DepartmentFilter;
import ru.ralvotec.abi.gateway.departments.model.DepartmentHistory;
import ru.ralvotec.abi.gateway.departments.model.DepartmentUser;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsGroupsResult;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsTableMetadata;
import ru.ralvotec.abi.gateway.departments.model.FavoriteKind;
import ru.ralvotec.abi.gateway.departments.model.GradeValues;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.address.model.AddressMetadata;
import ru.ralvotec.abi.gateway.core.model.AddressValue;
import ru.ralvotec.abi.gateway.core.model.PersonAddressData;
import ru.ralvotec.abi.gateway.core.model.AddressValues;
import ru.ralvotec.abi.gateway.impl.com.address.ComAddressGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComObjectGroupsGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComTableGateway;
import ru.ralvotec.abi.gateway.impl.com.organizations.OrganizationsGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.refbook.ComRefBooksGateway;
import ru.ralvotec.abi.gateway.impl.com.registry.ComRegistryGateway;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.impl.com.salary.ComSalaryGateway;
import ru.ralvotec.abi.gateway.impl.com.tarification.ComTarificationGateway;
import ru.ralvotec.abi.gateway.impl.departments.DepartmentsGatewayImpl;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook.RefBookRpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.server.HierarchicalClassifierDataSource;

/**
 * The reference books (departments, organizations and their merge, tarification, classifiers) through the program's own
 * gateways against the stand-in started on a free loopback port.
 */
class StimateRefBooksThroughGatewayTest {

    private StandInGateways standIn;
    private DispatchGatewayClient client;
    private GsonBean gson;
    private ComStimateCommonGateway common;
    private ComTableGateway table;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        client = standIn.client;
        gson = standIn.gson;
        standIn.login("Иванов", "ivanov", "Бухгалтерия");
        common = new ComStimateCommonGateway();
        common.setClient(client);
        table = new ComTableGateway();
        table.setClient(client);
        ReflectionTestUtils.setField(table, "gson", gson);
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    @Test
    void departmentGetsItsUsersAndNameHistoryChanged() {
        DepartmentsGatewayImpl departments = new DepartmentsGatewayImpl();
        departments.setClient(client);
        ComSalaryGateway salary = new ComSalaryGateway();
        salary.setClient(client);
        ReflectionTestUtils.setField(departments, "commonGateway", common);
        ReflectionTestUtils.setField(departments, "salaryGateway", salary);
        DepartmentsTableMetadata metadata = departments.getTableMetadata("24");
        assertEquals(List.of("CODE", "Title", "Title", "DepTypes"),
                Arrays.stream(metadata.getGrid().getColumns()).map(ColumnMetadata::getFieldName).collect(Collectors.toList()));
        RpcRequestBuilder grid = new RpcRequestBuilder("departments", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("SectionID", "24").addParameter("ObjType", "2790");
            }
        };
        assertEquals(List.of("Бухгалтерия", "Отдел кадров", "Склад"), column(records(grid, metadata.getFields()), "Title"));
        DepartmentFilter filter = new DepartmentFilter();
        filter.setValue("КАДР");
        assertTrue(departments.applyFilter("24", filter));
        assertEquals(List.of("Отдел кадров"), column(records(grid, metadata.getFields()), "Title"));
        assertFalse(departments.applyFilter("24", filter));
        filter.setValue("");
        assertTrue(departments.applyFilter("24", filter));
        assertTrue(departments.handleFavoriteState("2", FavoriteKind.EMPTY));
        assertEquals(List.of("0", "3", "2"), Arrays.stream(records(grid, metadata.getFields()).getRecords())
                .map(r -> r.getId("Favorite")).collect(Collectors.toList()));
        departments.addGroup("3");
        DepartmentsGroupsResult group = departments.addGroup("1");
        assertEquals(List.of("Склад", "Бухгалтерия"), Arrays.stream(group.getGroups()).map(RecordValue::getText).collect(Collectors.toList()));
        assertEquals(List.of("1"), Arrays.stream(departments.deleteGroup("3").getGroups()).map(RecordValue::getId).collect(Collectors.toList()));

        departments.setUserLinked(3, 2, true);
        departments.setUserLinked(3, 1, true);
        departments.setUserLinked(3, 1, false);
        DepartmentUser[] users = departments.getUsers(3);
        assertEquals(List.of("Иванов", "Петрова", "Смирнов"), Arrays.stream(users).map(DepartmentUser::getName).collect(Collectors.toList()));
        assertEquals(List.of(false, true, false), Arrays.stream(users).map(DepartmentUser::isState).collect(Collectors.toList()));

        DepartmentHistory history = departments.getDepartmentHistory(1);
        assertEquals("АО Василёк", history.getAttachedOrganizationName());
        DepartmentHistory.NameHistory before = new DepartmentHistory.NameHistory();
        before.setName("Бухгалтерия");
        before.setTitle("Бухгалтерия");
        history.setName("Финансы");
        history.setTitle("Финансовый отдел");
        history.setNamesHistory(new DepartmentHistory.NameHistory[] { history.getNamesHistory()[0], before });
        departments.saveDepartmentHistory(1, history);
        DepartmentHistory after = departments.getDepartmentHistory(1);
        assertEquals("Финансовый отдел", after.getTitle());
        assertEquals(List.of("Бухгалтерия", "Бухгалтерия"),
                Arrays.stream(after.getNamesHistory()).map(DepartmentHistory.NameHistory::getTitle).collect(Collectors.toList()));
    }

    @Test
    void gradeValueAddedChangedAndDeletedByItsDates() {
        // the grades' tree as the grades view asks it: from the root "0" in the departments' section
        ComObjectGroupsGateway groups = new ComObjectGroupsGateway();
        groups.setClient(client);
        RpcRequest tree = new RpcRequest("grades", "GetGroupTree").addParameter("SectionID", "24").addParameter("ObjType", "0")
                .addParameter("GroupId", "0");
        assertEquals(List.of("Должностной оклад", "Надбавка за стаж"),
                Arrays.stream(groups.getGroupTree(tree).getItems()).map(TreeItem::getText).collect(Collectors.toList()));
        DepartmentsGatewayImpl departments = new DepartmentsGatewayImpl();
        departments.setClient(client);
        ReflectionTestUtils.setField(departments, "commonGateway", common);
        GradeValues.UsedDateSettings added = new GradeValues.UsedDateSettings();
        added.setId("0");
        added.setFirstDate(new java.util.GregorianCalendar(2026, 6, 1).getTime());
        added.setValue("17000");
        GradeValues values = departments.saveUsedDateSettings(1, 1, added);
        assertEquals(List.of("с 01.01.2026", "с 01.07.2026"),
                Arrays.stream(values.getUsedDates()).map(GradeValues.UsedDate::getText).collect(Collectors.toList()));
        GradeValues.UsedDateSettings first = values.getUsedDates()[0].getSettings()[0];
        first.setValue("16000");
        departments.saveUsedDateSettings(1, 1, first);
        departments.deleteUsedDateSettings(1, 1, values.getUsedDates()[1].getSettings()[0]);
        GradeValues after = departments.getGradeValues(1, 1);
        assertEquals(1, after.getUsedDates().length);
        assertEquals("16000", after.getUsedDates()[0].getSettings()[0].getValue());
    }

    @Test
    void duplicateOrganizationsAreFoundAndMergedIntoTheChosenOne() {
        OrganizationsGatewayImpl organizations = new OrganizationsGatewayImpl(gson);
        organizations.setClient(client);
        SimpleTableMetadata joined = organizations.getOrganzationsJoinTableMetadata(2310);
        common.sendCommand(new RpcRequest("organizations", "FindDuplicates").addParameter("ObjType", 2310)
                .addParameter("inn", 1).addParameter("kpp", 1).addParameter("name", 1));
        RpcRequestBuilder duplicates = new RpcRequestBuilder("organizations", "HandleJoined") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("ObjType", 2310);
            }
        };
        assertEquals(List.of("1", "0"), column(records(duplicates, joined.getFields()), "Main"));
        common.sendCommand(new RpcRequest("organizations", "JoinChangeOrg").addParameter("ObjType", 2310).addParameter("ID", "2"));
        common.sendCommand(new RpcRequest("organizations", "JoinDuplicates").addParameter("ObjType", 2310));
        assertEquals(0, records(duplicates, joined.getFields()).getRecords().length);

        // the reference book as RefBookSelectDialog opens it: its own section id, no object type
        ComRefBooksGateway refBooks = new ComRefBooksGateway();
        refBooks.setClient(client);
        RefBookMetadata metadata = refBooks.getRefBookMetadata("100", "organizations", "0", null);
        assertEquals("2310", metadata.getObjType());
        RecordSet left = records(new RpcRequestBuilder("organizations", "HandleTable"), metadata.getFields());
        assertEquals(List.of("2", "3"), Arrays.stream(left.getRecords()).map(Record::getRecordId).collect(Collectors.toList()));
    }

    @Test
    void tarificationListsRateTablesAndTheirGradesAndKeepsAGradeAdded() {
        ComTarificationGateway tarification = new ComTarificationGateway();
        tarification.setClient(client);
        ReflectionTestUtils.setField(tarification, "gson", gson);
        RefBookMetadata metadata = tarification.getTableMetadata("100");
        assertEquals(List.of("ID", "Name"), List.of(metadata.getFields()));
        assertEquals("2701", metadata.getDetails()[0].getObjType());
        String[] gradeFields = metadata.getDetails()[0].getFields();
        RpcRequestBuilder master = new RpcRequestBuilder("tariff", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("SectionID", "100").addParameter("ObjType", "0");
            }
        };
        assertEquals(List.of("Единая тарифная сетка", "Рабочие"), column(records(master, metadata.getFields()), "Name"));
        RpcRequestBuilder grades = new RpcRequestBuilder("tariff", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("SectionID", "100").addParameter("ObjType", "2701")
                        .addParameter("GroupId", "2");
            }
        };
        Record blank = RecordUtils.expandRecordSet(table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(grades.createCreateRecordRequest(false, null)), null).getRecordSet(), gradeFields).getRecords()[0];
        RecordSet values = new RecordSet();
        values.setAttributes(new String[] { "Grade", "Rate" });
        Record record = new Record();
        record.setData(new RecordValue[] { new RecordValue("0", "2"), new RecordValue("0", "15400") });
        values.setRecords(new Record[] { record });
        table.sendCommands(List.of(grades.createSaveRecordRequest(values, blank).addCommandContent("NewRecord", 1)));
        assertEquals(List.of("14000", "15400"), column(records(grades, gradeFields), "Rate"));
    }

    @Test
    void organizationGetsAnAddressMadeFieldByFieldAndShowsIt() {
        ComAddressGateway address = new ComAddressGateway();
        address.setClient(client);
        ReflectionTestUtils.setField(address, "gson", gson);
        AddressMetadata metadata = address.getParamMetadata();
        assertTrue(metadata.isUseKladr());
        assertEquals(Integer.valueOf(5006), metadata.getItems()[1].getDataType());
        // as the address panel sends them: the first field makes the address, which the organization then gets
        AddressValue first = address.setParamProperty("-1", "city", "Химки", "0", false, false, "3");
        address.setAddress("organizations", null, first.getCurrent(), "3");
        AddressValue second = address.setParamProperty("-1", "street", "Ленинградская", first.getCurrent(), false, false, "3");
        assertEquals(first.getCurrent(), second.getCurrent());
        AddressValues values = address.getOrganizationsAddress("3");
        assertEquals("Химки, Ленинградская", values.getCaption());
        assertEquals(List.of("city", "street"), Arrays.stream(values.getValues()).map(AddressValue::getFieldName).sorted().collect(Collectors.toList()));

        ComRefBooksGateway refBooks = new ComRefBooksGateway();
        refBooks.setClient(client);
        RefBookMetadata organizations = refBooks.getRefBookMetadata("100", "organizations", "0", null);
        assertEquals("{AE5A67E0-EBEB-11D5-900D-000021E6A31F}", organizations.getDetails()[0].getClsid());
        RecordSet records = records(new RpcRequestBuilder("organizations", "HandleTable"), organizations.getFields());
        assertEquals(List.of("", "", "Химки, Ленинградская"), column(records, "Address"));
    }

    @Test
    void personKeepsAnAddressOfEachTypeAndTheFactOneFollowsTheRegistration() {
        // the person card's block that shows the address panel
        ComSalaryGateway salary = new ComSalaryGateway();
        salary.setClient(client);
        assertTrue(Arrays.stream(salary.getBlocksMetadata("persons")).flatMap(b -> Arrays.stream(b.getPages()))
                .anyMatch(p -> "{C83806B3-80D6-4983-A53D-1FA792B60130}".equals(p.getClsid()) && p.getPath() == null));
        ComAddressGateway address = new ComAddressGateway();
        address.setClient(client);
        // as the person's address panel sends them: the address made is set as the registration one (type 0), another as the fact one
        AddressValue city = address.setParamProperty("-1", "city", "Тверь", "0", false, false, "1");
        address.setAddress("persons", "0", city.getCurrent(), "1");
        AddressValue street = address.setParamProperty("-1", "street", "Арбат", "0", false, false, "1");
        address.setAddress("persons", "1", street.getCurrent(), "1");
        PersonAddressData registration = address.getPersonAddressData("1", "0");
        assertEquals("Тверь", address.getPersonAddressInfo(registration.getId(), "1", "0").getCaption());
        assertEquals("Арбат", address.getPersonAddressInfo(address.getPersonAddressData("1", "1").getId(), "1", "1").getCaption());
        address.setFactAddressEqualRegistration("1", "1");
        PersonAddressData fact = address.getPersonAddressData("1", "1");
        assertEquals("1", fact.getChecked());
        assertEquals(registration.getId(), fact.getId());
        address.setFactAddressEqualRegistration("1", "0");
        address.deletePersonAddress("1", "0");
        assertNull(address.getPersonAddressData("1", "0").getId());
        assertEquals(street.getCurrent(), address.getPersonAddressData("1", "1").getId());
    }

    @Test
    void banksMenusOpenAndObjectsAreMadeFromABankAndMovedToAGroup() {
        // a right click in the group tree (ObjectGroupsPanel) asks the tree's menu: no items of its own
        ComSalaryGateway trees = standIn.wire(new ComSalaryGateway());
        assertEquals(0, trees.getTreeViewMenu("storobj", "banks", "banks", "0").length);
        assertEquals(0, trees.getTreeViewMenu("organizations", "2310", "1", "0").length);
        StimateRuntimeContext section = new StimateRuntimeContext("2", "0");
        section.setActiveId("banks");
        RefBookRpcRequestBuilder<StimateRuntimeContext> grid = new RefBookRpcRequestBuilder<>("storobj", "HandleTable",
                new StimateRuntimeContext("banks", section));
        // the grid's menu (RefBookView): the banks' item of the data (StimateRefBookDetails), none of the organizations' own
        assertEquals(1, common.sendCommandWithResult(BaseToolMetadata[].class, grid.createGetBookContextMenuRequest("1"), "Items").length);
        assertEquals(0, common.sendCommandWithResult(BaseToolMetadata[].class, new RefBookRpcRequestBuilder<>("organizations", "HandleTable",
                new StimateRuntimeContext("100", "2310")).createGetBookContextMenuRequest(null), "Items").length);

        // Создать группу объектов: two objects made from the first bank, in its group
        table.sendCommands(List.of(new RpcRequest("storobj", "GenerateObjects").addParameter("SectionID", "2")
                .addParameter("GroupID", "banks").addParameter("ObjType", "banks").addParameter("Name", "Филиал").addParameter("First", "1")
                .addParameter("Count", "2").addParameter("Object", "1").addParameter("Group", "banks"), grid.createRefreshRequest()));
        String[] fields = { "ID", "БИК", "Наименование" };
        assertEquals(List.of("1", "2", "3", "4"), Arrays.stream(records(grid, fields).getRecords()).map(Record::getRecordId).collect(Collectors.toList()));
        assertEquals("Филиал", records(grid, fields).getRecords()[3].getText("Наименование"));

        // Перенести в группу: the second bank into a group added under the table in its tree
        ComObjectGroupsGateway groups = standIn.wire(new ComObjectGroupsGateway());
        groups.getGroupTree(new RpcRequest("storobj", "GetGroupTree").addParameter("SectionID", "2").addParameter("ObjType", "0"));
        section.setActiveId(common.sendCommandReturnStringFromAttribute(new RpcRequest("storobj", "ChangeTreeNodes").addParameter("ID", "0")
                .addParameter("Text", "Москва").addParameter("ParentID", "banks").addParameter("Command", "Insert"), null, "ID"));
        table.sendCommands(List.of(grid.createMoveRequest(java.util.Set.of("2"), true), grid.createRefreshRequest()));
        assertEquals(List.of("2"), Arrays.stream(records(grid, fields).getRecords()).map(Record::getRecordId).collect(Collectors.toList()));
    }

    private RecordSet records(RpcRequestBuilder grid, String[] fields) {
        return RecordUtils.expandRecordSet(table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50)), null).getRecordSet(), fields);
    }

    private static List<String> column(RecordSet recordSet, String field) {
        return Arrays.stream(recordSet.getRecords()).map(r -> r.getText(field)).collect(Collectors.toList());
    }

    @Test
    void classifierHierarchyIsReadLevelByLevelFromTheConfigurationDatabase() {
        // the configuration's database as config-db.sh makes it, the registry's classifier naming its table
        DriverManagerDataSource database = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/29_stimate", "stimate", "stimate");
        HierarchicalClassifierDataSource classifiers = new HierarchicalClassifierDataSource(database,
                standIn.wire(new ComRegistryGateway()), standIn.wire(new ComSalaryGateway()));
        assertTrue(classifiers.isHierarchicalClassifier("2900"));
        String[] fields = {"strcode", "name", "ID"};
        RecordSet roots = classifiers.load("clsbook", "2900", fields, null);
        assertEquals(Arrays.asList("01", "62"), Arrays.stream(roots.getRecords()).map(r -> r.getData()[0].getText()).collect(Collectors.toList()));
        // a branch is marked so, a terminal row is a leaf
        assertEquals(128 | 0x20, roots.getRecords()[0].getState());
        assertTrue(roots.getRecords()[1].isLeaf());
        RecordSet children = classifiers.load("clsbook", "2900", fields, roots.getRecords()[0].getData()[2].getText());
        assertEquals(Arrays.asList("01.1", "01.4"), Arrays.stream(children.getRecords()).map(r -> r.getData()[0].getText()).collect(Collectors.toList()));
    }
}
