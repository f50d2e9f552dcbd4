/*
 * Mocks the documents gateway and installs a mocked security service into the ServerSecurity
 * singleton. The test controls which permission strings are denied through a set. Column metadata
 * maps C1 to Number and C2 to Sum, and the tests check that records pass through unchanged or lose
 * a denied column. They also check that attaching stops before the gateway when a deferred file
 * cannot be read.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.gateway.document.DocumentsGateway;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

/**
 * The documents service answers with the records its gateway read, less the columns the user may
 * not read.
 */
class DocumentsServiceImplTest {
	private static final String SECTION = "10";
	private static final String DOC_CFG = "3001";

	/**
	 * Empty by default, so every permission check passes unless a test adds a string here. JUnit
	 * builds a new test instance for each test, so additions do not carry over.
	 */
	private final Set<String> deniedPermissions = new HashSet<>();
	private DocumentsGateway gateway;

	@BeforeEach
	void setUp() {
		gateway = mock(DocumentsGateway.class);
		// A default answer rather than stubbing: hasPermissions returns true unless one of its
		// arguments is in deniedPermissions. Every other method of the security service returns
		// null.
		ServerSecurityService security = mock(ServerSecurityService.class, invocation -> {
			if ("hasPermissions".equals(invocation.getMethod().getName())) {
				return Arrays.stream(invocation.getArguments()).noneMatch(deniedPermissions::contains);
			}
			return null;
		});
		// ServerSecurity is a shared singleton, so it is given this test's mock before each test
		// runs.
		ServerSecurity.get().init(security);

		GridMetadata grid = new GridMetadata();
		// The fieldName values match the record attributes Number and Sum. The id C2 is what the
		// denied permission string names.
		grid.setColumns(new ColumnMetadata[] { column("C1", "Number"), column("C2", "Sum") });
		DocumentMetadata metadata = new DocumentMetadata();
		metadata.setGrid(grid);
		// anyBoolean makes the metadata stub answer whatever the service passes as the third
		// argument.
		when(gateway.getDocumentsMetadata(eq(SECTION), eq(DOC_CFG), anyBoolean())).thenReturn(metadata);
	}

	@Test
	void getDocumentsReturnsTheRecordsTheGatewayRead() {
		RecordSet read = recordSet();
		when(gateway.getDocuments(eq(SECTION), eq(DOC_CFG), any(), any(), any())).thenReturn(read);

		RecordSet result = new DocumentsServiceImpl(gateway).getDocuments(SECTION, DOC_CFG, null, new RecordSetPageInfo(),
				new RecordSetConfig());

		// assertSame requires the very RecordSet object from the gateway, not a copy.
		assertSame(read, result);
		assertArrayEquals(new String[] { "ID", "Number", "Sum" }, result.getAttributes());
		assertEquals("15", result.getRecords()[0].getText("Number"));
		assertEquals("100.50", result.getRecords()[0].getText("Sum"));
	}

	@Test
	void getDocumentsLeavesOutColumnsTheUserMayNotRead() {
		// This permission names column C2, which is Sum. With it denied, Sum disappears while ID,
		// which has no column metadata, stays.
		deniedPermissions.add("stimate.objtype.2521:r:C2");
		when(gateway.getDocuments(eq(SECTION), eq(DOC_CFG), any(), any(), any())).thenReturn(recordSet());

		RecordSet result = new DocumentsServiceImpl(gateway).getDocuments(SECTION, DOC_CFG, null, new RecordSetPageInfo(),
				new RecordSetConfig());

		assertArrayEquals(new String[] { "ID", "Number" }, result.getAttributes());
		Record record = result.getRecords()[0];
		// Two values remain, ID and Number, so index 1 now holds Number's text "15" where it used
		// to hold the Sum value.
		assertEquals(2, record.getData().length);
		assertEquals("15", record.getData()[1].getText());
	}

	@Test
	void attachFilesFailsWhenADeferredFileCannotBeRead() throws Exception {
		DeferredFilesManager deferredFiles = mock(DeferredFilesManager.class);
		when(deferredFiles.getDeferredFileInfo("f1")).thenReturn(new DeferredFileInfo("f1", "scan.pdf", "/tmp/f1"));
		when(deferredFiles.getContent("f1")).thenThrow(new FileNotFoundException("/tmp/f1"));
		DocumentsServiceImpl service = new DocumentsServiceImpl(gateway);
		// The deferred files manager is not a constructor argument, so it is set by reflection.
		ReflectionTestUtils.setField(service, "deferredFilesManager", deferredFiles);

		assertThrows(RpcException.class, () -> service.attachFiles(DocumentContext.forMaster(DOC_CFG, SECTION), "7", new String[] { "f1" }));
		// The RpcException comes before any gateway attach call, so the content of every file is
		// read before beginAttachFiles would start.
		verify(gateway, never()).beginAttachFiles(any(), any(), any());
	}

	private static ColumnMetadata column(String id, String fieldName) {
		ColumnMetadata column = new ColumnMetadata();
		column.setId(id);
		column.setFieldName(fieldName);
		return column;
	}

	/**
	 * Builds a new record set on each call, because the service may take columns out of the one it
	 * is given.
	 */
	private static RecordSet recordSet() {
		Record record = new Record();
		record.setAttributes(new String[] { "ID", "Number", "Sum" });
		record.setData(new RecordValue[] { new RecordValue("7", "7"), new RecordValue("15", "15"),
				new RecordValue("100.50", "100.50") });
		RecordSet recordSet = new RecordSet();
		recordSet.setAttributes(new String[] { "ID", "Number", "Sum" });
		recordSet.setRecords(new Record[] { record });
		return recordSet;
	}
}
