/*
 * Installs and removes the application as a Windows service. It uses a wrapper executable and an
 * XML configuration placed in the directory that holds the application's archive. install copies
 * the bundled wrapper binary and its .exe.config from class resources and generates <appname>.xml
 * from the win-service.xml template. It then creates a logs directory if needed and runs
 * "<appname>.exe install". uninstall finds that executable in the same directory and runs it with
 * "uninstall". Every file is named after appname, so install and uninstall must be given the same
 * name.
 */
package ru.ralvotec.workspace.installer;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

public class WorkspaceAppWindowsInstaller {

	public void install(String appname, String javaopts) {
		Preconditions.checkNotNull(appname, "Application cannot be null");
		String jarPath = InstallerUtils.getJarPath();
		File jarFile = new File(jarPath);
		// All generated files go into the archive's parent directory, which is also the directory
		// that uninstall searches.
		File workDir = jarFile.getParentFile();
		createFile(appname + ".exe", workDir, "Windows service executable", "win-service.ex_");
		createFile(appname + ".exe.config", workDir, ".NET configuration", "win-service.exe.config");
		// The update URL is passed as null, so the download placeholder in the template is
		// replaced by an empty string.
		String winServiceConfig = createWinServiceConfig(appname, null, javaopts);
		createFile(appname + ".xml", workDir, ".NET configuration", new ByteArrayInputStream(winServiceConfig.getBytes(StandardCharsets.UTF_8)));

		File logsDir = new File(workDir, "logs");
		// If the logs directory cannot be created, install only prints a warning and carries on
		// with service registration.
		if (!logsDir.exists() && !logsDir.mkdir()) {
			System.out.println("WARNING: logs directory " + logsDir + " cannot be created. The service may not work properly");
		}

		try {
			System.out.println("Installing Windows service...");
			exec(new File(workDir, appname + ".exe").getPath(), "install");
			System.out.println("Done");
		} catch (IOException e) {
			throw new WorkspaceInstallerException("Error occured while installing windows service: " + e.getMessage(), e);
		}		
	}

	public void uninstall(String appname) {
		Preconditions.checkNotNull(appname, "Application cannot be null");
		String jarPath = InstallerUtils.getJarPath();
		File jarFile = new File(jarPath);
		File workDir = jarFile.getParentFile();
		File executableFile = new File(workDir, appname + ".exe");
		if (!executableFile.exists()) {
			throw new WorkspaceInstallerException("Service executable " + executableFile + " not foubd");
		}
		try {
			System.out.println("Uninstalling Windows service...");
			exec(executableFile.getAbsolutePath(), "uninstall");
			System.out.println("Done");
		} catch (IOException e) {
			throw new WorkspaceInstallerException("Error occured while uninstalling windows service: " + e.getMessage(), e);
		}
	}

	/**
	 * Copies the stream to dir/fileName, creating or overwriting that file. An IOException is
	 * wrapped, with the file description added to the message.
	 */
	private void createFile(String fileName, File dir, String fileDescription, InputStream in) {
		System.out.println("Creating " + fileDescription +" in " + dir + " ...");
		try {
			FileUtils.copyInputStreamToFile(in, new File(dir, fileName));
			System.out.println("Done");
		} catch (IOException e) {
			throw new WorkspaceInstallerException("Error occured while creating " + fileDescription+ ": " + e.getMessage(), e);
		}
	}

	private void createFile(String fileName, File dir, String fileDescription, String resourceName) {
		// The resource name is resolved relative to this class's package.
		createFile(fileName, dir, fileDescription, getClass().getResourceAsStream(resourceName));
	}
	
	private String createWinServiceConfig(String appname, String updatesUrl, String javaopts) {
		String template = null;
		// try-with-resources closes the template stream even when reading it fails.
		try (InputStream in = getClass().getResourceAsStream("win-service.xml")) {
			template = IOUtils.toString(in);
		} catch (IOException e) {
			throw new RuntimeException("Windows service config template not loaded", e);
		}
		Map<String, String> valueMap = new HashMap<>();
		valueMap.put("appname", appname);
		valueMap.put("jarfile", InstallerUtils.getJarPath());
		valueMap.put("javaOpts", prepareJavaOpts(javaopts));
		// A non-null URL is URL-encoded and wrapped in a <download from="..."/> element.
		if (updatesUrl != null) {
			try {
				valueMap.put("download", "<download from=\"" + URLEncoder.encode(updatesUrl, StandardCharsets.UTF_8.name()) + "\"/>");
			} catch (UnsupportedEncodingException e) {
				throw new WorkspaceInstallerException("Error occured while encoding update URL: " + e.getMessage(), e);
			}
		} else {
			valueMap.put("download", "");
		}

		StrSubstitutor strSubstitutor = new StrSubstitutor(valueMap);
		strSubstitutor.setVariablePrefix("{{");
		strSubstitutor.setVariableSuffix("}}");
		return strSubstitutor.replace(template);
	}

	private void exec(String... command) throws IOException {
		// This works like the Unix installer's exec, except that waitFor runs after the streams
		// are closed.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (OutputStream processInput = process.getOutputStream();
				BufferedReader processOutput = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
			String line;
			while ((line = processOutput.readLine()) != null) {
				System.out.println("  " + line);
			}
		}
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * For example, "-Xmx512m  -Da=x&y" gives <startargument>-Xmx512m</startargument> and
	 * <startargument>-Da=x&amp;y</startargument>, each followed by a line separator and a tab.
	 * Repeated spaces add no empty arguments, but a value that contains spaces is split as well. A
	 * null or empty input returns "".
	 */
	private String prepareJavaOpts(String javaopts) {
		if (Strings.isNullOrEmpty(javaopts)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String jo : Splitter.on(' ').omitEmptyStrings().trimResults().split(javaopts)) {
			sb.append(
				"<startargument>").append(escapeXml(jo)).append("</startargument>" + System.lineSeparator() + "\t"
			);
		}
		return sb.toString();
	}

	private static String escapeXml(String text) {
		// The ampersand is replaced first, so the entities that the later replacements insert are
		// not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
