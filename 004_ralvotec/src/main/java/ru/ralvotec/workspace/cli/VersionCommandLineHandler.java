/*
 * Command "version" (short "v") that reads buildinfo.properties through the context class loader.
 * It prints whichever of the version, revision, build time, user and machine entries the file
 * contains, one "label: value" line each.
 */
package ru.ralvotec.workspace.cli;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ru.ralvotec.cli.Params;
import ru.ralvotec.cli.WorkspaceCommandLineException;
import ru.ralvotec.cli.annotation.Command;

@Command(name = "version", shortName = "v", description = "show version and build information")
public class VersionCommandLineHandler {

	public void run(Params params) {
		final InputStream in = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("buildinfo.properties");
		// A missing resource is not an error and only prints a notice; only a read failure throws.
		if (in == null) {
			System.out.println("No version info available");
		} else {
			final Properties properties = new Properties();
			try {
				properties.load(in);
			} catch (IOException e) {
				throw new WorkspaceCommandLineException(e);
			}

			printProperty(properties, "version", "Version");
			printProperty(properties, "vcs.info", "Revision");
			printProperty(properties, "timestamp", "Builded date");
			printProperty(properties, "user", "Builded by user");
			printProperty(properties, "computer.name", "Builded on machine");

		}
	}

	private void printProperty(Properties properties, String propertyName, String propertyDescription) {
		// Keys absent from the file are skipped rather than printed with an empty value.
		if (properties.containsKey(propertyName)) {
			// The label is left-aligned in 20 columns, so "Version" is followed by 13 spaces and
			// then ": 1.0".
			System.out.println(String.format("%-20s: %s", propertyDescription, properties.get(propertyName)));
		}
	}
}
