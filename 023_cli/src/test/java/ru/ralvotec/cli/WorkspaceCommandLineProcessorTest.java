package ru.ralvotec.cli;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorkspaceCommandLineProcessorTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream systemOut;

	@BeforeEach
	void captureOutput() {
		systemOut = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void restoreOutput() {
		System.setOut(systemOut);
	}

	private String output() {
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

		assertTrue(processor.process(new String[] { "no-such-command" }));
		assertTrue(output().contains("Command not found"), output());
		// the help lists the handlers of every package: installer and updater included
		assertTrue(output().contains("--install"), output());
		assertTrue(output().contains("--update-list"), output());
	}
}
