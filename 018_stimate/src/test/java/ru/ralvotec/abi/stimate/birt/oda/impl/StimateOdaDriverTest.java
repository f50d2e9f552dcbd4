/*
 * Exercises the Stimate ODA driver end to end against mocked security, document and program
 * gateways that are registered in a Spring context and handed to the driver through its app
 * context. Each test opens a connection through open() with fixed credentials. setUp stubs the
 * matching login so that it answers with an authenticated result carrying the id of the Stimate
 * session current at call time. The tests check that a document data set reads records under their
 * metadata short names, that an ABL data set passes named parameters as JSON, and that a refused
 * login makes open fail.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.core.model.DataSet;
import ru.ralvotec.abi.gateway.document.DocumentsGateway;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.programs.ProgramsGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.AuthenticationResult;
import ru.ralvotec.birt.utils.ResulSetHelper;

class StimateOdaDriverTest {
    /**
     * JUnit 5 builds a new test instance per test method by default, so every test starts with
     * fresh mocks and no stubbings or recorded calls carried over.
     */
    private final SecurityGateway securityGateway = mock(SecurityGateway.class);
    private final DocumentsGateway documentsGateway = mock(DocumentsGateway.class);
    private final ProgramsGateway programsGateway = mock(ProgramsGateway.class);
    private GenericApplicationContext context;

    @BeforeEach
    void setUp() {
        // The context is rebuilt for each test around the current mocks; it must be refreshed
        // before the driver can fetch beans from it.
        context = new GenericApplicationContext();
        context.registerBean(SecurityGateway.class, () -> securityGateway);
        context.registerBean(DocumentsGateway.class, () -> documentsGateway);
        context.registerBean(ProgramsGateway.class, () -> programsGateway);
        context.refresh();
        // The stub matches only these exact arguments: the four values open() sets, plus
        // "localhost" and "birt", which the driver supplies itself. thenAnswer reads the session
        // id when login is called, not when the stub is set up.
        when(securityGateway.login("main", "ivanov", "secret", "Бухгалтерия", "localhost", "birt"))
                .thenAnswer(i -> AuthenticationResult.createAuthenticated(
                        StimateSessionManager.getStimateSession().getId(), false, false, false));
    }

    @AfterEach
    void tearDown() {
        context.close();
    }

    /**
     * The driver finds the Spring context under OdaContextUtils.SPRING_CONTEXT_PARAM_NAME. Any
     * property value other than those stubbed in setUp leaves login unstubbed, and the mock then
     * returns null.
     */
    private IConnection open() throws OdaException {
        Driver driver = new Driver();
        driver.setAppContext(Collections.singletonMap(OdaContextUtils.SPRING_CONTEXT_PARAM_NAME, context));
        IConnection connection = driver.getConnection(null);
        Properties props = new Properties();
        props.setProperty("connection", "main");
        props.setProperty("user", "ivanov");
        props.setProperty("workplace", "Бухгалтерия");
        props.setProperty("password", "secret");
        connection.open(props);
        return connection;
    }

    private static ColumnMetadata column(String fieldName, String shortName, Integer dataType) {
        ColumnMetadata column = new ColumnMetadata();
        column.setFieldName(fieldName);
        column.setShortName(shortName);
        column.setDataType(dataType);
        return column;
    }

    private static Record record(RecordValue... values) {
        Record record = new Record();
        record.setData(values);
        return record;
    }

    @Test
    void documentDataSetReadsAllRecordsInTheConnectionSessionUnderShortNames() throws Exception {
        GridMetadata grid = new GridMetadata();
        grid.setColumns(new ColumnMetadata[] {
                column("Name", "Наименование", 1), column("Region", "Регион", 5), column("Total", "Итого", 0) });
        DocumentMetadata document = new DocumentMetadata();
        document.setGrid(grid);
        document.setFields(new String[] { "ID" });
        // The gateway is stubbed for "sec" and "doc", the two parts of the query text "sec;doc"
        // passed to prepare.
        when(documentsGateway.getDocumentsMetadata("sec", "doc", false)).thenReturn(document);
        RecordSet records = new RecordSet();
        // the server's own attribute order differs from the metadata's
        records.setAttributes(new String[] { "Region", "Total", "ID", "Name" });
        records.setRecords(new Record[] {
                record(new RecordValue("7", "Север"), new RecordValue(null, "1 234,5"), new RecordValue(null, "15"),
                        new RecordValue(null, "Смета 1")) });
        // Asserting inside the answer proves that a Stimate session is current while the records
        // are fetched.
        when(documentsGateway.getAllDocuments(eq("sec"), eq("doc"), any())).thenAnswer(i -> {
            assertNotNull(StimateSessionManager.getStimateSession());
            return records;
        });

        IConnection connection = open();
        IQuery query = connection.newQuery(Driver.DOCUMENT_DATA_SET);
        query.prepare("sec;doc");
        IResultSet rs = query.executeQuery();

        assertEquals(5, rs.getMetaData().getColumnCount());
        assertEquals("Регион_ID", rs.getMetaData().getColumnName(3));
        assertTrue(rs.next());
        assertEquals(15, rs.getInt("ID"));
        assertEquals("Смета 1", rs.getString("Наименование"));
        assertEquals("7", rs.getString("Регион_ID"));
        assertEquals("Север", rs.getString("Регион"));
        assertEquals(1234.5, rs.getDouble("Итого"));
        assertFalse(rs.next());
        // Once the rows run out, no session is current any more, so the session is bound only
        // while data is read.
        assertNull(StimateSessionManager.getStimateSession());

        connection.close();
        // Closing the connection must log the session out through the security gateway.
        verify(securityGateway).logout();
    }

    @Test
    void ablDataSetPassesNamedParametersAndNamesColumnsByShortName() throws Exception {
        DataSet dataSet = new DataSet();
        dataSet.setColumns(new ColumnMetadata[] { column("form", null, 1), column("sum", "Сумма", 3) });
        DataSet.Data data = new DataSet.Data();
        RecordSet records = new RecordSet();
        records.setRecords(new Record[] { record(new RecordValue(null, "Ф-1"), new RecordValue(null, "10,5")) });
        data.setRecordSet(records);
        dataSet.setData(data);
        when(programsGateway.executeGetDatasetProgramWithParam(eq(42), any())).thenReturn(dataSet);

        IConnection connection = open();
        IQuery query = connection.newQuery(Driver.ABL_DATA_SET);
        query.prepare("42");
        query.getMetaData();
        query.setObject("Year", 2020);
        IResultSet rs = query.executeQuery();

        verify(programsGateway).executeGetDatasetProgramWithParam(42, "{\"Year\":2020}");
        assertTrue(rs.next());
        ResulSetHelper helper = new ResulSetHelper(rs);
        assertEquals("Ф-1", helper.getString("form"));
        assertEquals(10.5, helper.getDouble("Сумма"));
        assertFalse(rs.next());
    }

    @Test
    void refusedLoginFailsToOpen() {
        when(securityGateway.login(anyString(), anyString(), anyString(), anyString(), anyString(), anyString()))
                .thenReturn(AuthenticationResult.createNotAuthenticated("Неверный пароль"));
        OdaException e = assertThrows(OdaException.class, this::open);
        assertTrue(e.getMessage().contains("Неверный пароль"), e.getMessage());
    }
}
