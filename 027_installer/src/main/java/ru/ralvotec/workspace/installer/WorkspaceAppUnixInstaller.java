/*
 * Installs and removes a System-V style init script for an application on Unix. install generates
 * the script text, writes it to /etc/init.d/<appname> and makes it executable with chmod. When
 * /usr/sbin/update-rc.d exists, install also registers the script. uninstall works in reverse:
 * when update-rc.d exists it stops the service and unregisters the script, and it then deletes the
 * script file. Each external command runs through exec, which echoes the command's combined
 * output, indented, to standard output.
 */
package ru.ralvotec.workspace.installer;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class WorkspaceAppUnixInstaller {

	public void install(String appname, String javaopts) {
		Preconditions.checkNotNull(appname, "Application cannot be null");
		InitScriptGenerator generator = new InitScriptGenerator(appname, javaopts);
		String script = generator.generate();
		File initDir = new File("/etc/init.d");
		// This check runs after the script is generated, so a missing template or an unusable
		// archive location is reported first.
		if (!initDir.exists()) {
			throw new RuntimeException("Directory /etc/init.d/ not found on this system");
		}
		File scriptFile = new File(initDir, appname);
		System.out.println("Creating init script " + scriptFile + "...");
		try {
			Files.write(script, scriptFile, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Error occured while creating /etc/init.d/" + appname + " file: " + e.getMessage(), e);
		}
		try {
			exec("chmod", "+x", scriptFile.getAbsolutePath());
		} catch (IOException e) {
			throw new RuntimeException("Error occured while maeking /etc/init.d/" + appname + " as executable: " + e.getMessage(), e);
		}
		if (new File("/usr/sbin/update-rc.d").exists()) {
			System.out.println("Registering System-V init script...");
			try {
				// The forced remove clears links left by an earlier install, so that defaults
				// registers a fresh set when the same appname is installed again.
				exec("update-rc.d", "-f", appname, "remove");
				exec("update-rc.d", appname, "defaults");
			} catch (IOException e) {
				throw new RuntimeException("Error occured while executing update-rc.d command: " + e.getMessage(), e);
			}
		}
	}

	public void uninstall(String appname) {
		Preconditions.checkNotNull(appname, "Application cannot be null");
		if (new File("/usr/sbin/update-rc.d").exists()) {
			System.out.println("Stopping upstart service...");
			try {
				// The service is stopped while its init script still exists, because the script
				// file is deleted only at the end.
				exec("service", appname, "stop");
			} catch (IOException e) {
				throw new RuntimeException("Error occured while stopping service: " + e.getMessage(), e);
			}
			System.out.println("Unregistering System-V init script...");
			try {
				exec("update-rc.d", "-f", appname, "remove");
			} catch (IOException e) {
				throw new RuntimeException("Error occured while executing update-rc.d command: " + e.getMessage(), e);
			}
		}
		File initDir = new File("/etc/init.d");
		if (!initDir.exists()) {
			throw new RuntimeException("Directory /etc/init.d/ not found on this system");
		}
		File scriptFile = new File(initDir, appname);
		System.out.println("Deleting init script " + scriptFile.getAbsolutePath() + " ...");
		// If the script is missing, this throws after the service has already been stopped and
		// unregistered.
		if (!scriptFile.exists()) {
			throw new RuntimeException("Init script " + scriptFile.getAbsolutePath() + " not found");
		}
		if (!scriptFile.delete()) {
			throw new RuntimeException("Init script " + scriptFile.getAbsolutePath() + " cannot be deleted");
		}
	}

	private void exec(String... command) throws IOException {
		// Standard error is merged into standard output, so one read loop drains both streams. The
		// child process cannot then block on a full error pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (OutputStream processInput = process.getOutputStream();
				BufferedReader processOutput = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
			String line;
			while ((line = processOutput.readLine()) != null) {
				System.out.println("  " + line);
			}
			try {
				// waitFor runs only after the output reaches end of stream. If the thread is
				// interrupted, the interrupt flag is restored and the method returns without
				// waiting.
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

	}
}
