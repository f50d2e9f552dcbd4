/*
 * Exercises WorkspaceCommandLineProcessor with standard output redirected into a buffer, so each
 * test can search what the handlers printed. The tests expect process to return false for an empty
 * argument array, and true once an argument, known or not, has been handled. Handlers come from
 * the packages listed in workspace-cli.properties files on the class path, and a package listed
 * twice must still run its handler once.
 */
package ru.ralvotec.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

class WorkspaceCommandLineProcessorTest {

	/**
	 * Collects everything printed during one test; JUnit creates a fresh test instance, and so a
	 * fresh buffer, for each method.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream systemOut;

	@BeforeEach
	void captureOutput() {
		systemOut = System.out;
		// Autoflush is on, so each println reaches the buffer at once.
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void restoreOutput() {
		// Restores the real stream so later tests and the runner print normally again.
		System.setOut(systemOut);
	}

	private String output() {
		// Returns everything captured so far in the test, not just the output of the last call.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	void runsTheHandlerFoundThroughWorkspaceCliProperties() {
		// "-v" is the version handler of the package listed in workspace-cli.properties
		assertTrue(new WorkspaceCommandLineProcessor().process(new String[] { "-v" }));
		assertTrue(output().contains("Version"), output());
		assertTrue(output().contains("1.0.0-SNAPSHOT"), output());
	}

	@Test
	void startsTheApplicationOnlyWithoutArguments() {
		WorkspaceCommandLineProcessor processor = new WorkspaceCommandLineProcessor();
		assertFalse(processor.process(new String[0]));

		// An unknown command is answered with a message and the help, and still counts as handled.
		assertTrue(processor.process(new String[] { "no-such-command" }));
		assertTrue(output().contains("Command not found"), output());
		// the help lists the handlers of every package: installer and updater included
		assertTrue(output().contains("--install"), output());
		assertTrue(output().contains("--update-list"), output());
	}

	@Test
	void runsAHandlerOnceWhenTwoPropertiesFilesListItsPackage() throws Exception {
		// a second workspace-cli.properties on the class path listing the version handler's package again
		Path folder = Files.createTempDirectory("cli");
		Files.write(folder.resolve("workspace-cli.properties"),
				"packages=ru.ralvotec.workspace.cli".getBytes(StandardCharsets.ISO_8859_1));
		// The processor is run under a child of the current context class loader whose only extra
		// entry is the temporary folder. Its workspace-cli.properties is then seen alongside the
		// one already on the class path.
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { folder.toUri().toURL() }, previous)) {
			Thread.currentThread().setContextClassLoader(loader);
			assertTrue(new WorkspaceCommandLineProcessor().process(new String[] { "-v" }));
		} finally {
			// Restored in finally so a failure cannot leave the temporary loader in place for
			// later tests.
			Thread.currentThread().setContextClassLoader(previous);
			FileSystemUtils.deleteRecursively(folder);
		}
		// Splitting with limit -1 gives one more piece than there are matches of "Version", spaces
		// and a colon. Subtracting 1 leaves the match count, which must be exactly 1.
		assertEquals(1, output().split("Version\\s+:", -1).length - 1, output());
	}
}
