package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.util.ReflectionUtils;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentConfigProperty;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.common.ComObjectGroupsGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComTableGateway;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.impl.com.config.ComConfigGateway;
import ru.ralvotec.abi.gateway.impl.com.doccfg.ComDocCfgGateway;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.impl.com.params.ComParamsGateway;
import ru.ralvotec.abi.gateway.impl.com.project.ComProjectGateway;
import ru.ralvotec.abi.gateway.impl.com.registry.ComRegistryGateway;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.security.model.Workplace;

/**
 * The configurator's sections (administration, parameters, registry) through the program's own gateways against
 * the stand-in started on a free loopback port, as the configurator's views send their requests.
 */
class StimateConfiguratorThroughGatewayTest {

    private StandInGateways standIn;
    private DispatchGatewayClient client;
    private ComSecurityGateway security;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        client = standIn.client;
        security = standIn.security();
        security.login("demo.drx", "Иванов", "ivanov", "Бухгалтерия", "127.0.0.1", "JUnit");
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    @Test
    void workplaceAddedInAdministrationIsOfferedAtLoginWithItsOwnSectionsWhoseBitmapIsTheNavigationsIcon() {
        ComConfigGateway config = new ComConfigGateway(standIn.gson, security);
        config.setClient(client);
        // the gateway's own copy and the one its base class has injected
        Field baseGson = ReflectionUtils.findField(DefaultComGateway.class, "gson");
        ReflectionUtils.makeAccessible(baseGson);
        ReflectionUtils.setField(baseGson, config, standIn.gson);
        assertEquals(List.of("ID", "WorkPlaceName", "DefaultInterface"), List.of(config.getMetadata("24047").getFields()));

        // as the grid adds a row: posted blank, then with its name
        RecordSet posted = table().sendCommandsWithResult(RecordSet.class, List.of(new RpcRequest("config", "HandleRecords")
                .addParameter("ObjType", "24047").setCommand(new RpcCommand("PostRecord"))
                .addCommandContent("recordSet", values(Map.of())).addCommandContent("newRecord", 1)), "RecordSet");
        String workplaceId = posted.getRecords()[0].getData()[0].getText();
        table().sendCommands(List.of(new RpcRequest("config", "HandleRecords").addParameter("ObjType", "24047")
                .setCommand(new RpcCommand("PostRecord")).addCommandContent("recordSet", values(Map.of("WorkPlaceName", "Склад")))
                .addCommandContent("Recordkey", workplaceId)));
        assertTrue(workplaces("Иванов").contains("Склад"));
        assertFalse(workplaces("Петрова").contains("Склад"));

        // a new workplace's section comes blank, then names its interface and caption
        RecordSet section = config.createWorkplaceSection(workplaceId, null, null);
        String sectionId = section.getRecords()[0].getData()[0].getText();
        config.updateWorkplaceSection(sectionId, workplaceId, values(Map.of("IntfID", "Параметры", "Caption", "Остатки")));
        assertEquals(List.of(sectionId), Arrays.stream(config.getWorkplaceSections(null, workplaceId).getRecords())
                .map(r -> r.getData()[0].getText()).collect(Collectors.toList()));
        StimateData.Section navigation = standIn.server.data.configuration("demo.drx").section(sectionId);
        assertEquals("Остатки", navigation.name);

        byte[] bitmap = {'B', 'M', 1, 2, 3};
        config.saveWorkplaceSectionImage(sectionId, bitmap);
        assertArrayEquals(bitmap, config.getWorkplaceSectionImage(sectionId));
        assertArrayEquals(bitmap, StimateImages.image(standIn.server.data, navigation.image));

        // its navigation holds its own sections only, and theirs are no other workplace's
        String second = config.createWorkplaceSection(workplaceId, null, null).getRecords()[0].getData()[0].getText();
        config.updateWorkplaceSection(second, workplaceId, values(Map.of("IntfID", "Документы", "Caption", "Приход")));
        assertEquals(List.of("Остатки", "Приход"), sectionNames("Склад"));
        // each opens what its interface's section opens: Приход, of Документы, the payments
        ComProjectGateway project = new ComProjectGateway();
        project.setClient(client);
        assertEquals("payments", project.getSections().get(1).getDocuments()[0].getDocCfgId());
        assertFalse(sectionNames("Бухгалтерия").contains("Остатки"));
    }

    private List<String> sectionNames(String workplace) {
        security.login("demo.drx", "Иванов", "ivanov", workplace, "127.0.0.1", "JUnit");
        ComProjectGateway project = new ComProjectGateway();
        project.setClient(client);
        return project.getSections().stream().map(Section::getName).collect(Collectors.toList());
    }

    @Test
    void parameterOfAGroupIsAddedAndChanged() {
        ComParamsGateway params = standIn.wire(new ComParamsGateway());
        assertEquals(List.of("ID", "Name", "Caption", "DataType", "Value"), List.of(params.getParamValuesGridMetadata().getFields()));
        assertEquals("Число", params.getParamDataTypes("ч")[0].getText());

        table().sendCommands(List.of(paramsRequest("PostRecord", "2").addCommandContent("recordSet", values(Map.of("Name", "Month")))
                .addCommandContent("newRecord", 1)));
        table().sendCommands(List.of(paramsRequest("PostRecord", "1").addCommandContent("recordSet", values(Map.of("Value", "500")))
                .addCommandContent("Key", "1")));
        assertEquals(List.of("Year", "Month"), column(paramsRequest("GetRecords", "2"), "Name"));
        assertEquals(List.of("500", "ООО Ромашка"), column(paramsRequest("GetRecords", "1"), "Value"));
    }

    @Test
    void registryEntryOfANodeIsAddedAndChanged() {
        ComRegistryGateway registry = standIn.wire(new ComRegistryGateway());
        assertEquals(List.of("ID", "Name", "DataType", "Info"), List.of(registry.getRegEntryGridMetadata().getFields()));

        table().sendCommands(List.of(registryRequest("PostRecord", "3").addCommandContent("recordSet", values(Map.of("Name", "Шаблоны")))
                .addCommandContent("newRecord", 1).addCommandContent("Group", "3")));
        table().sendCommands(List.of(registryRequest("PostRecord", "3").addCommandContent("recordSet", values(Map.of("Info", "reports/2019")))
                .addCommandContent("Recordkey", "3")));
        assertEquals(List.of("reports/2019", ""), column(registryRequest("GetRecords", "3"), "Info"));
        // an entry added without its value's type holds text (3), which the registry's view reads
        assertEquals(List.of("3", "3"), column(registryRequest("GetRecords", "3"), "DataType"));

        // an entry's value of another type is kept as a file
        byte[] flag = {1, 0, 0, 0};
        registry.saveRegEntryValue("cfgregs", "1", flag);
        assertArrayEquals(flag, registry.getRegEntryRawValue("cfgregs", "1"));
        assertArrayEquals("mail.example".getBytes(StandardCharsets.UTF_8), registry.getRegEntryRawValue("cfgregs", "2"));

        // the node exported to a file and imported again joins the registry as a node of its own, with its entries
        registry.importRegistryNode("cfgregs", registry.exportRegistryNode("cfgregs", "3"));
        assertEquals(List.of("reports/2019", ""), column(registryRequest("GetRecords", "4"), "Info"));
        assertEquals("Отчёты", standIn.server.data.configuration("demo.drx").table("cfgregs", "regentry").group("4").text);
    }

    @Test
    void documentTypeIsFoundInItsTreeAndGetsAFieldAChangedFieldAndAParameter() {
        ComObjectGroupsGateway groups = standIn.wire(new ComObjectGroupsGateway());
        String category = groups.getGroupTree(docCfgRequest("GetGroupTree").addParameter("SectionID", "14").addParameter("ObjType", "2788"))
                .getItems()[0].getId();
        // a document type added in the tree, as the tree's menu adds it
        table().sendCommands(List.of(docCfgRequest("ChangeTreeNodes").addParameter("Command", "Insert").addParameter("ParentID", category)
                .addParameter("Text", "Кассовые ордера")));
        TreeItem[] types = groups.getGroupTree(docCfgRequest("GetGroupTree").addParameter("ObjType", "2788").addParameter("GroupId", category))
                .getItems();
        assertEquals(List.of("101", "102", "103"), Arrays.stream(types).map(TreeItem::getId).collect(Collectors.toList()));

        ComDocCfgGateway docCfg = standIn.wire(new ComDocCfgGateway());
        assertEquals(List.of("ID", "FieldName", "Caption", "DataType", "HasColumn"), List.of(docCfg.getMetadata("2370").getFields()));
        table().sendCommands(List.of(fieldsRequest("CreateRecord"), fieldsRequest("PostRecord")
                .addCommandContent("recordSet", values(Map.of("FieldName", "Purpose", "Caption", "Назначение"))).addCommandContent("newRecord", 1)));
        table().sendCommands(List.of(fieldsRequest("PostRecord").addCommandContent("recordSet", values(Map.of("Caption", "Сумма платежа")))
                .addCommandContent("Recordkey", "3")));
        assertEquals(List.of("Номер", "Получатель", "Сумма платежа", "Назначение"), column(fieldsRequest("GetRecords"), "Caption"));

        assertEquals(List.of("Name", "Caption", "Category", "Sequence"), Arrays.stream(docCfg.getDocCfgPropertiesGridMetadata().getColumns())
                .map(ColumnMetadata::getFieldName).collect(Collectors.toList()));
        RecordValue numerator = docCfg.getRecordValuesFromAttributes(docCfgRequest("GetDocCfgParamValues").addParameter("DocCfgID", "102")
                .addParameter("FieldName", "Sequence"), null)[0];
        DocumentConfigProperty sequence = new DocumentConfigProperty();
        sequence.setPropertyId("Sequence");
        sequence.setRecordValue(new RecordValue(numerator.getId(), null));
        assertEquals("Нумератор платежей", docCfg.saveDocumentConfigProperty("102", false, sequence).getRecordValue().getText());
        assertEquals("Нумератор платежей", Arrays.stream(docCfg.getDocumentConfigProperies("102"))
                .filter(p -> p.getPropertyId().equals("Sequence")).findFirst().get().getRecordValue().getText());

        // the section Документы checked for the statements, as the type's sections tree checks it
        table().sendCommands(List.of(docCfgRequest("ChangeNodeState").addParameter("ObjType", "24052").addParameter("Current", "1")
                .addParameter("Info", "102").addParameter("State", 2)));
        RpcRequest review = docCfgRequest("ReviewTreeNodes").addParameter("ObjType", "24052").addParameter("Info", "102").addParameter("Keys", "1");
        assertEquals(2, table().sendCommandsWithResult(TreeItem[].class, List.of(review), "Result")[0].getCheckState());
    }

    @Test
    void documentTypesAreListedForTheWidgetSettingsAndNarrowedByTheTypedText() {
        ComDocCfgGateway docCfg = standIn.wire(new ComDocCfgGateway());
        // as the widget settings' record values datasource asks for the list of Тип документа
        RpcRequest request = new RpcRequest("documents", "GetObjectValues");
        request.addParameter("ObjRef", "");
        request.addParameter("ObjType", 2788);
        assertEquals(List.of("101 Платёжные поручения", "102 Банковские выписки"), Arrays.stream(docCfg.getRecordValuesFromAttributes(request, null))
                .map(v -> v.getId() + " " + v.getText()).collect(Collectors.toList()));
        assertEquals("102", docCfg.getRecordValuesFromAttributes(request, "банк")[0].getId());
    }

    @Test
    void fieldTickedAsColumnIsAColumnOfItsDocumentTableAndUntickedIsNoLonger() {
        ComStimateCommonGateway common = standIn.wire(new ComStimateCommonGateway());
        ComDocumentsGateway documents = standIn.wire(new ComDocumentsGateway());
        // the fields' check box Колонка, as the fields' editor sends its ticks
        assertTrue(common.sendCommandsWithBooleanResult(docCfgRequest("DelDocColumn").addParameter("DocCfgID", "101")
                .addParameter("FieldName", "Amount")));
        assertEquals(List.of("1", "1", "0"), hasColumn());
        assertEquals(List.of("Номер", "Получатель", "Банк", "Назначение"), documentColumns(documents));

        table().sendCommands(List.of(fieldsRequest("PostRecord").addCommandContent("recordSet", values(Map.of("FieldName", "Date",
                "Caption", "Дата"))).addCommandContent("newRecord", 1)));
        assertTrue(common.sendCommandsWithBooleanResult(docCfgRequest("AddDocColumn").addParameter("DocCfgID", "101")
                .addParameter("FieldName", "Date")));
        assertTrue(common.sendCommandsWithBooleanResult(docCfgRequest("AddDocColumn").addParameter("DocCfgID", "101")
                .addParameter("FieldName", "Amount")));
        assertEquals(List.of("1", "1", "1", "1"), hasColumn());
        assertEquals(List.of("Номер", "Получатель", "Сумма", "Банк", "Назначение", "Дата"), documentColumns(documents));
    }

    /** The state of each field's check box Колонка (the value's id) of the document type 101. */
    private List<String> hasColumn() {
        RecordSet recordSet = table().sendCommandsWithResult(RecordSet.class, List.of(fieldsRequest("GetRecords")), "RecordSet");
        int index = Arrays.asList(recordSet.getAttributes()).indexOf("HasColumn");
        return Arrays.stream(recordSet.getRecords()).map(r -> r.getData()[index].getId()).collect(Collectors.toList());
    }

    /** The columns of the payments' document table but its system ones. */
    private static List<String> documentColumns(ComDocumentsGateway documents) {
        return Arrays.stream(documents.getDocumentsMetadata("1", "payments", false).getGrid().getColumns())
                .map(ColumnMetadata::getFieldName).filter(c -> !c.contains("$") && !c.equals("Status")).collect(Collectors.toList());
    }

    private ComTableGateway table() {
        return standIn.wire(new ComTableGateway());
    }

    private List<String> workplaces(String user) {
        return security.getUserWorkplaces("demo.drx", user).stream().map(Workplace::getName).collect(Collectors.toList());
    }

    private static RpcRequest paramsRequest(String command, String group) {
        return new RpcRequest("params", "HandleRecords").setCommand(new RpcCommand(command)).addCommandContent("Group", group);
    }

    private static RpcRequest docCfgRequest(String token) {
        return new RpcRequest("doccfg", token);
    }

    /** A request of the fields' table (2370) of the document type 101, as the document type editor sends it. */
    private static RpcRequest fieldsRequest(String command) {
        return new RpcRequest("doccfg", "HandleRecords").addParameter("ObjType", "2370").setCommand(new RpcCommand(command))
                .addCommandContent("Group", "101");
    }

    private static RpcRequest registryRequest(String command, String group) {
        return new RpcRequest("cfgregs", "HandleTable").addParameter("GroupID", group).setCommand(new RpcCommand(command));
    }

    private List<String> column(RpcRequest request, String field) {
        RecordSet recordSet = table().sendCommandsWithResult(RecordSet.class, List.of(request), "RecordSet");
        int index = Arrays.asList(recordSet.getAttributes()).indexOf(field);
        return Arrays.stream(recordSet.getRecords()).map(r -> r.getData()[index].getText()).collect(Collectors.toList());
    }

    /** The record set of a grid save: the given fields and their values. */
    private static RecordSet values(Map<String, String> values) {
        RecordSet recordSet = new RecordSet();
        recordSet.setAttributes(values.keySet().toArray(new String[0]));
        Record record = new Record();
        record.setData(values.values().stream().map(v -> new RecordValue("0", v)).toArray(RecordValue[]::new));
        recordSet.setRecords(new Record[] { record });
        return recordSet;
    }
}
