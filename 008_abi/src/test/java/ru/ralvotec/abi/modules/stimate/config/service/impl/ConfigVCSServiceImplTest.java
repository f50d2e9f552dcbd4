/*
 * Builds a throwaway working copy on disk, points a mocked VCSService at its programs folder and
 * hands a mocked JdbcTemplate to the service. It then checks which programs reach the batch insert
 * and the summary text. Each test gets a fresh temporary directory from setUp and loses it in
 * tearDown, so files do not carry over between runs.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.modules.stimate.config.ConfigProperties;
import ru.ralvotec.abi.modules.stimate.config.dto.UpdateConfigResult;
import ru.ralvotec.abi.modules.stimate.config.service.VCSService;

/**
 * Updating the configuration from a revision replaces the Programs table with the programs of the
 * working copy.
 */
class ConfigVCSServiceImplTest {

	/**
	 * Root of the per-test working copy, created before and deleted after each test.
	 */
	private File workingCopy;

	@BeforeEach
	void setUp() throws Exception {
		workingCopy = Files.createTempDirectory("config-vcs").toFile();
	}

	@AfterEach
	void tearDown() throws Exception {
		// Deletes recursively, including the subfolder the test writes into.
		FileUtils.deleteDirectory(workingCopy);
	}

	@Test
	@SuppressWarnings("unchecked")
	void updateConfigurationTakesProgramsFiledIntoFolders() throws Exception {
		File programsDir = new File(workingCopy, "programs");
		// writeStringToFile creates missing parent folders, so the subfolder needs no mkdirs. The
		// expected ids 1 and 2 match the file names 1.abl and 2.abl: one file sits directly in
		// programs and one in a subfolder, the case the test name refers to.
		FileUtils.writeStringToFile(new File(programsDir, "1.abl"), "Итоги\nСумма := 1", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(programsDir, "Отчёты/2.abl"), "Отчёты [1], Сводка\nСумма := 2", StandardCharsets.UTF_8);
		VCSService vcsService = mock(VCSService.class);
		// eq("programs") limits the stub to that name; any other getFile call on the mock returns
		// null.
		when(vcsService.getFile(any(), eq("programs"))).thenReturn(programsDir);
		JdbcTemplate jdbcTemplate = mock(JdbcTemplate.class);
		ConfigVCSServiceImpl service = new ConfigVCSServiceImpl();
		// Collaborators are injected by exact field name through reflection, so renaming a field
		// in ConfigVCSServiceImpl breaks these lines at run time, not at compile time.
		ReflectionTestUtils.setField(service, "vcsService", vcsService);
		ReflectionTestUtils.setField(service, "configJdbcTemplate", jdbcTemplate);
		ReflectionTestUtils.setField(service, "configProgerties", new ConfigProperties());

		// Both arguments are null; the getFile stub accepts any first argument, so the revision
		// plays no part in this test.
		UpdateConfigResult result = service.updateConfigurationFromRevision(null, null);

		ArgumentCaptor<Collection<Program>> inserted = ArgumentCaptor.forClass(Collection.class);
		// Exactly one batchUpdate call is expected; the captor keeps the collection it received,
		// whatever the SQL, batch size and setter.
		verify(jdbcTemplate).batchUpdate(anyString(), inserted.capture(), anyInt(), any());
		// Sorted before comparing, so the order in which files are read does not matter; skipping
		// the subfolder would give [1] and fail.
		List<Integer> ids = inserted.getValue().stream().map(p -> p.getHeader().getId()).sorted().collect(Collectors.toList());
		assertEquals(Arrays.asList(1, 2), ids);
		// The summary must carry the count of programs inserted, 2 here.
		assertEquals("Обновлено 2 программ", result.getUpdateResult());
	}
}
