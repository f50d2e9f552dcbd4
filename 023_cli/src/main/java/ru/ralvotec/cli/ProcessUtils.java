/*
 * Runs external commands. exec merges stderr into stdout, echoes each output line indented by two
 * spaces and then waits for exit. execNoWait discards all output and returns right after start.
 * Both close the child's stdin at once and wrap a failed start in WorkspaceCommandLineException.
 */
package ru.ralvotec.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;

public final class ProcessUtils {

	public static void exec(String... command) {
		Process process;
		try {
			process = new ProcessBuilder(command) //
					.redirectErrorStream(true) //
					.start();
		} catch (IOException e) {
			throw new WorkspaceCommandLineException( //
					"Error occured while executing commands: " + Arrays.toString(command), //
					e);
		}

		try {
			// Closing stdin gives the child end of input, so a command that reads it does not
			// block waiting for data.
			process.getOutputStream().close();
		} catch (IOException e) {
			// nothing more to release
		}

		String line;
		try (BufferedReader processOutput = new BufferedReader( //
				new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
			while ((line = processOutput.readLine()) != null) {
				System.out.println("  " + line);
			}
		} catch (IOException e) {
			throw new WorkspaceCommandLineException( //
					"Error occured while readint STDOUT for command: " + Arrays.toString(command), //
					e);
		}

		try {
			// Output is read to end first, so a full pipe cannot stall the child; the exit code is
			// not checked.
			process.waitFor();
		} catch (InterruptedException e) {
			// restore the interrupted status
			Thread.currentThread().interrupt();
		}
	}

	public static void execNoWait(String... command) {
		try {
			Process process = new ProcessBuilder(command) //
					.redirectOutput(ProcessBuilder.Redirect.DISCARD) //
					.redirectError(ProcessBuilder.Redirect.DISCARD) //
					.start();
			process.getOutputStream().close();
		} catch (IOException e) {
			throw new WorkspaceCommandLineException( //
					"Error occured while executing commands: " + Arrays.toString(command), //
					e);
		}
	}

	private ProcessUtils() {
	}
}
