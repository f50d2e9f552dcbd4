/*
 * Sets up a user directory whose own modification time is a month old and that holds an old file
 * and a recent file in nested folders. It then runs the service's private init and deleteOldFiles
 * by reflection. The test requires the cleanup to decide by each file's age, not by the age of the
 * user directory.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;

import ru.ralvotec.abi.modules.stimate.common.UserFilesConfigurationProperties;

/**
 * The weekly cleanup of the users' file storage.
 */
class UserFileRpcImplTest {

	/**
	 * The nanoTime suffix gives each test instance its own folder under the temp directory, which
	 * deleteStorage removes after the test.
	 */
	private final String basePath = "userFilesTest" + System.nanoTime();

	@AfterEach
	void deleteStorage() throws IOException {
		FileSystemUtils.deleteRecursively(Paths.get(FileUtils.getTempDirectoryPath(), basePath));
	}

	@Test
	void cleanupKeepsRecentFilesInAnOldUserDirectory() throws IOException {
		UserFilesConfigurationProperties properties = new UserFilesConfigurationProperties();
		properties.setBasePath(basePath);
		UserFileRpcImpl service = new UserFileRpcImpl();
		ReflectionTestUtils.setField(service, "configurationProperties", properties);
		// init runs after configurationProperties is set, so the service works with this test's
		// base path. It must also run before deleteOldFiles.
		ReflectionTestUtils.invokeMethod(service, "init");

		// a user who added nothing directly to the own directory for a month, and today wrote a
		// file in a folder below it
		Path userDirectory = Paths.get(FileUtils.getTempDirectoryPath(), basePath, "7");
		Path recent = Files.createDirectories(userDirectory.resolve("C$").resolve("docs")).resolve("report.txt");
		Files.write(recent, new byte[] { 1 });
		Path old = Files.write(userDirectory.resolve("C$").resolve("old.txt"), new byte[] { 2 });
		// 30L makes the sum long: 30 × 24 × 3600 × 1000 = 2,592,000,000, which is more than int
		// can hold.
		FileTime monthAgo = FileTime.fromMillis(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
		Files.setLastModifiedTime(old, monthAgo);
		Files.setLastModifiedTime(userDirectory.resolve("C$"), monthAgo);
		// The directory times are set after both files are written, because creating a file inside
		// a directory updates that directory's modification time.
		Files.setLastModifiedTime(userDirectory, monthAgo);

		ReflectionTestUtils.invokeMethod(service, "deleteOldFiles");

		assertTrue(Files.exists(recent));
		assertFalse(Files.exists(old));
	}
}
