/*
 * Finds the filesystem path of the JAR or WAR archive that this class was loaded from, so that the
 * archive can be used as a service's launch target.
 */
package ru.ralvotec.workspace.installer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

final class InstallerUtils {
	private InstallerUtils() {
	}

	static String getJarPath() {
		String classLocation = InstallerUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// keep the path up to and including the archive extension
		int jarIdx = classLocation.indexOf("jar!");
		int warIdx = classLocation.indexOf("war!");
		// The WAR marker is checked first, so a path that holds both markers is cut at the WAR.
		if (warIdx == -1) {
			if (jarIdx == -1)
				throw new WorkspaceInstallerException("Only WAR/JAR files may be used as service");
			classLocation = classLocation.substring(0, jarIdx + 3);
		} else {
			classLocation = classLocation.substring(0, warIdx + 3);
		}
		if (classLocation.startsWith("file:")) {
			try {
				// Going through URL and URI turns a file: URL into an absolute local path and
				// decodes escapes such as %20.
				classLocation = new File(new URL(classLocation).toURI()).getAbsolutePath();
			} catch (MalformedURLException | URISyntaxException e) {
				throw new WorkspaceInstallerException("Error occured while evaluating WAR/JAR file location", e);
			}
		}
		return classLocation;
	}
}
