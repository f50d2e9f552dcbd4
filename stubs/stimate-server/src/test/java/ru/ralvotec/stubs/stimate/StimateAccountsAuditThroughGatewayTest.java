package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ralvotec.abi.gateway.admin.model.AuditOptions;
import ru.ralvotec.abi.gateway.audit.model.SignInfo;
import ru.ralvotec.abi.gateway.audit.model.ValidationResult;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.AccountPlanConfig;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.accounts.ComAccountsGateway;
import ru.ralvotec.abi.gateway.impl.com.audit.ComAuditGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComTableGateway;
import ru.ralvotec.abi.gateway.impl.com.document.ComDocumentsGateway;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.server.SignRpcImpl;

/**
 * Accounting, the audit log and document signatures through the program's own gateways against the stand-in started
 * on a free loopback port; the @StimateAsync gateway methods behind the program's advice.
 */
class StimateAccountsAuditThroughGatewayTest {

    private final GenericApplicationContext context = new GenericApplicationContext();
    private StandInGateways standIn;
    private DispatchGatewayClient client;
    private ComTableGateway table;
    private ComStimateCommonGateway common;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        client = standIn.client;
        gateway(new ComSecurityGateway()).login("demo.drx", "Иванов", "ivanov", "Бухгалтерия", "127.0.0.1", "JUnit");
        table = gateway(new ComTableGateway());
        common = gateway(new ComStimateCommonGateway());
        context.refresh();
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    private <G extends BaseComGatewayImpl> G gateway(G gateway) {
        return standIn.async(gateway, context);
    }

    @Test
    void journalListsTransactionsAFilterNarrowsThemAndClearingTheFilterBringsThemBack() {
        ComAccountsGateway accounts = gateway(new ComAccountsGateway());
        RefBookMetadata journal = accounts.getTransactionJournalTableMetadata();
        assertEquals("Сумма", header(journal.getGrid().getColumns(), "Amount"));
        RpcRequestBuilder grid = new RpcRequestBuilder("accounts", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return request.addParameter("Path", "TransactionFilter");
            }
        };
        assertEquals(List.of("1", "2", "3", "4"), column(records(grid, journal.getFields()), "ID"));

        // the filter panel: the account parameter typed in, then applied
        ParamMetadata account = Arrays.stream(accounts.getTransactionJournalFilterMetadata())
                .filter(p -> "Счёт".equals(p.getHeader())).findFirst().orElseThrow();
        setFilter(account, "51");
        assertEquals("Счёт: 51", accounts.applyTransFilter());
        assertEquals(List.of("1", "2", "3"), column(records(grid, journal.getFields()), "ID"));

        setFilter(account, "");
        // no filter: no filter text
        assertEquals(null, accounts.applyTransFilter());
        assertEquals(List.of("1", "2", "3", "4"), column(records(grid, journal.getFields()), "ID"));
    }

    private void setFilter(ParamMetadata param, String text) {
        RecordValueFiltered set = common.sendCommandWithResult(RecordValueFiltered.class,
                RpcRequestBuilder.createSetParamPropertyRequest("programs", "TransactionFilter", param, null, text, 0, null, true), null);
        assertEquals(text, set.getText() == null ? "" : set.getText());
    }

    @Test
    void chartOfAccountsListsAccountsAndAnAccountsAnalytics() {
        ComAccountsGateway accounts = gateway(new ComAccountsGateway());
        RefBookMetadata plan = accounts.getAccountsBookTableMetadata();
        // the account column of the program's resource, ahead of the stand-in's columns
        assertEquals(List.of("Text", "Name", "Kind"), Arrays.stream(plan.getGrid().getColumns()).map(ColumnMetadata::getFieldName).collect(Collectors.toList()));
        AccountPlanConfig plans = common.sendCommandsWithResult(AccountPlanConfig.class,
                List.of(new RpcRequest("accounts", "GetAccPlans").addParameter("SectionID", "6")), null);
        assertEquals("План счетов", plans.getItems()[0].getText());
        RpcRequestBuilder planGrid = new RpcRequestBuilder("accounts", "HandlePlanTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return request.addParameter("ObjType", plans.getCurrent()).addParameter("SectionID", "6");
            }
        };
        RecordSet accountsList = records(planGrid, plan.getFields());
        assertEquals(List.of("20", "51", "60", "62"), column(accountsList, "Text"));

        RefBookMetadata analytics = accounts.getAccountsBookAnalyticTableMetadata();
        assertEquals("Аналитика", header(analytics.getGrid().getColumns(), "Text"));
        String account51 = accountsList.getRecords()[1].getRecordId();
        RpcRequestBuilder analyticGrid = new RpcRequestBuilder("accounts", "HandleAnalyticTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return request.addParameter("ObjType", "-1").addParameter("SectionID", "6").addParameter("GroupID", account51);
            }
        };
        assertEquals(List.of("ПАО Сбербанк", "Банк ВТБ"), column(records(analyticGrid, analytics.getFields()), "Text"));
    }

    @Test
    void operationsDialogListsOperationsAndTheDocumentTypesOneIsUsedIn() {
        // the section's tool "Операции" opens the dialog: its view by clsid, to whose data the client adds its SectionID
        StimateIntermediateResponse dialog = common.beginHandleRequest("tools", "RunProgram", "Program=operations", null, null)
                .getIntermediateResponse();
        assertEquals("ExecuteModalDialog", dialog.getToken());
        assertEquals("{010C6A4E-4954-4380-9E9F-40712B45D0DE}", dialog.getParams().get("clsid").asString());
        dialog.getData().put("SectionID", new StimateIntermediateResponseParameter("100"));

        // the operations dialog's grid: the layout (its Name column the dialog's own) and the fields
        GridMetadata layout = common.sendCommandsWithResult(GridMetadata.class, List.of(new RpcRequest("acctools", "GetTableLayout")), null);
        assertEquals(List.of("Debit", "Credit", "UsedDocs"), Arrays.stream(layout.getColumns()).map(ColumnMetadata::getFieldName).collect(Collectors.toList()));
        String[] fields = { "ID", "Name", "Debit", "Credit", "UsedDocs" };
        RpcRequestBuilder grid = new RpcRequestBuilder("acctools", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return request.addParameter("SectionID", "100");
            }
        };
        assertEquals(List.of("Оплата поставщику", "Поступление от покупателя", "Списание материалов"), column(records(grid, fields), "Name"));

        common.sendCommand(new RpcRequest("acctools", "SetCheckState").addParameter("State", 1).addParameter("DocCfgID", "payments")
                .addParameter("ID", "2").addParameter("SectionID", "6"));
        RecordValue[] types = common.sendCommandWithResult(RecordValue[].class, new RpcRequest("acctools", "GetDocumentTypes").addParameter("ID", "2"), "Items");
        assertEquals("Платёжные поручения", types[0].getText());
        assertEquals("Платёжные поручения", records(grid, fields).getRecords()[1].getText("UsedDocs"));
    }

    @Test
    void auditLogListsAnEntryForARecordJustChangedInTheDocumentTable() {
        // the document table: a payment's sum changed
        RpcRequestBuilder payments = new RpcRequestBuilder("documents", "HandleDocument") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return request.addParameter("SectionID", "1").addParameter("DocCfgID", "payments");
            }
        };
        String[] paymentFields = { "ID", "Номер", "Получатель", "Сумма", "Doc$DSign" };
        Record first = records(payments, paymentFields).getRecords()[0];
        RecordSet change = new RecordSet();
        change.setAttributes(new String[] { "Сумма" });
        Record changed = new Record();
        changed.setData(new RecordValue[] { new RecordValue("0", "1500.00") });
        change.setRecords(new Record[] { changed });
        table.sendCommands(List.of(payments.createSaveRecordRequest(change, first)));

        // the audit view: its options, then the filter it applies at once (from today)
        AuditOptions options = common.sendCommandsWithResult(AuditOptions.class, List.of(new RpcRequest("audit", "GetAuditOptions")), null);
        assertTrue(Arrays.stream(options.getEvents()).anyMatch(e -> e.getText().equals("Изменение записи") && e.getChecked()));
        common.sendCommand(new RpcRequest("audit", "ApplyAuditParams")
                .addParameter("StartDate", LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).addParameter("UserName", null));
        String[] auditFields = { "ID", "EVENTTIME", "CONFIGNAME", "USERNAME", "COMPUTER", "ADDRESS", "ORGNAME", "CLIENTVER", "SYSUSER",
            "STIMWEBSRV", "EVENTTYPE", "OBJECTTYPE", "OBJECTID", "EVENTINFO", "SENDER" };
        RecordSet log = records(new RpcRequestBuilder("audit", "HandleTable"), auditFields);
        assertEquals(List.of("Изменение записи"), column(log, "EVENTTYPE"));
        assertEquals("Платёжные поручения", log.getRecords()[0].getText("OBJECTTYPE"));
        assertEquals("Иванов", log.getRecords()[0].getText("USERNAME"));
        assertTrue(log.getRecords()[0].getText("EVENTINFO").contains("Сумма: 1500.00"));
    }

    @Test
    void auditLogColumnFilterListsTheChosenObjectTypesEntriesBesideThePanelsFilterAndClearedListsAllAgain() {
        // a payment and a bank changed: today's entries of two object types beside the log's own
        change(grid("documents", "HandleDocument", "SectionID", "1", "DocCfgID", "payments"),
                new String[] { "ID", "Номер", "Получатель", "Сумма", "Doc$DSign" }, "Сумма", "1500.00");
        change(grid("storobj", "HandleTable", "ObjType", "banks"), new String[] { "ID", "БИК", "Наименование" },
                "Наименование", "ПАО Сбербанк России");
        String[] auditFields = { "ID", "EVENTTIME", "CONFIGNAME", "USERNAME", "COMPUTER", "ADDRESS", "ORGNAME", "CLIENTVER", "SYSUSER",
            "STIMWEBSRV", "EVENTTYPE", "OBJECTTYPE", "OBJECTID", "EVENTINFO", "SENDER" };
        RpcRequestBuilder log = new RpcRequestBuilder("audit", "HandleTable");
        RecordValue[] types = common.sendCommandReturnRecordValuesFromAttribute(log.createGetFilterValuesRequest("OBJECTTYPE"), "Values");
        RecordValue payments = Arrays.stream(types).filter(v -> "Платёжные поручения".equals(v.getText())).findFirst().orElseThrow();

        // the header's filter on the object type: the payments' entries, the log's own and today's
        table.sendCommands(List.of(log.createApplyFilterRequest(new HashMap<>(Map.of("OBJECTTYPE", new RecordValue[] { payments })))));
        assertEquals(List.of("Платёжные поручения", "Платёжные поручения"), column(records(log, auditFields), "OBJECTTYPE"));
        // the panel's filter (from today) narrows beside it
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        common.sendCommand(new RpcRequest("audit", "ApplyAuditParams").addParameter("StartDate", today));
        assertEquals(List.of("Платёжные поручения"), column(records(log, auditFields), "OBJECTTYPE"));
        // the header's filter cleared: today's entries of both types; the panel's cleared too: every entry
        table.sendCommands(List.of(log.createApplyFilterRequest(new HashMap<>())));
        assertEquals(List.of("Платёжные поручения", "Банки"), column(records(log, auditFields), "OBJECTTYPE"));
        common.sendCommand(new RpcRequest("audit", "ApplyAuditParams").addParameter("StartDate", null));
        assertEquals(5, records(log, auditFields).getRecords().length);
    }

    /** The grid's first record saved with one value changed. */
    private void change(RpcRequestBuilder grid, String[] fields, String field, String value) {
        RecordSet change = new RecordSet();
        change.setAttributes(new String[] { field });
        Record changed = new Record();
        changed.setData(new RecordValue[] { new RecordValue("0", value) });
        change.setRecords(new Record[] { changed });
        table.sendCommands(List.of(grid.createSaveRecordRequest(change, records(grid, fields).getRecords()[0])));
    }

    /** A grid's requests with its parameters (name, value, …). */
    private static RpcRequestBuilder grid(String module, String action, String... params) {
        return new RpcRequestBuilder(module, action) {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                for (int i = 0; i < params.length; i += 2) {
                    request.addParameter(params[i], params[i + 1]);
                }
                return request;
            }
        };
    }

    @Test
    void filterPanelsOfTheAuditLogAndTheOperationsListTheirStoredFiltersAndHistory() {
        // BaseStimateFilterPanel as it opens and applies: the audit log's panel (AuditFilter), the operations' (no path)
        for (String path : new String[] { "AuditFilter", null }) {
            RecordValue[] stored = common.sendCommandReturnRecordValuesFromAttribute(new RpcRequest("programs", "HandleSamples")
                    .setCommand(new RpcCommand("list")).addCommandContent("Path", path).addCommandContent("name", null), "Result");
            assertEquals(0, stored.length);
            assertEquals("0", common.sendCommandReturnStringFromAttribute(new RpcRequest("programs", "FixParamHistory")
                    .addParameter("Path", path), null, "History"));
        }
    }

    @Test
    void documentGetsASignatureListsItAndAfterDeletingItListsNone() throws Exception {
        ComDocumentsGateway documents = gateway(new ComDocumentsGateway());
        ComAuditGateway audit = gateway(new ComAuditGateway());
        String image = documents.beginGetDocumentForSign("payments", "2", "1").getResult();
        assertTrue(image.contains("Получатель=АО Василёк"));

        // the sign dialog signs the document's text in UTF-8 (a detached CMS signature)
        String objData = Base64.getEncoder().encodeToString(image.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(sign(image.getBytes(StandardCharsets.UTF_8)));
        String id = audit.saveSign("2", "payments", "Согласовано", objData, signature, null, null);
        SignInfo[] signs = audit.beginGetSignsInfo("2", "payments").getResult();
        assertEquals(1, signs.length);
        assertEquals("Согласовано", signs[0].getText());
        assertEquals(signature, Base64.getEncoder().encodeToString(audit.getSignOrImageStream(id, true)));

        // its check: valid for the document as signed; for a changed document not, with the changed value
        SignRpcImpl rpc = new SignRpcImpl();
        ReflectionTestUtils.setField(rpc, "gateway", audit);
        assertTrue(rpc.validateSign(id, objData).isSignatureValid());
        String changedData = Base64.getEncoder().encodeToString(image.replace("350.50", "400.00").getBytes(StandardCharsets.UTF_8));
        ValidationResult changed = rpc.validateSign(id, changedData);
        assertFalse(changed.isSignatureValid());
        assertEquals(1, changed.getDifferences().length);
        assertEquals("350.50", changed.getDifferences()[0].getValue1());

        audit.beginDeleteSign(id, null, null);
        assertEquals(0, audit.beginGetSignsInfo("2", "payments").getResult().length);
    }

    /** A detached CMS signature of the data with a throw-away key and its self-signed certificate. */
    private static byte[] sign(byte[] data) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Иванов");
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(),
                new JcaX509CertificateConverter().getCertificate(certificate)));
        generator.addCertificate(certificate);
        return generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
    }

    private RecordSet records(RpcRequestBuilder grid, String[] fields) {
        return RecordUtils.expandRecordSet(table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50)), null).getRecordSet(), fields);
    }

    private static String header(ColumnMetadata[] columns, String field) {
        return Arrays.stream(columns).filter(c -> field.equals(c.getFieldName())).findFirst().orElseThrow().getHeader();
    }

    private static List<String> column(RecordSet recordSet, String field) {
        return Arrays.stream(recordSet.getRecords()).map(r -> "ID".equals(field) ? r.getRecordId() : r.getText(field)).collect(Collectors.toList());
    }
}
