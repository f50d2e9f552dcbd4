/*
 * Builds the text of a Unix init script by reading the class resource linux-initscript-template.sh
 * and filling in its appname, javaopts and jarfile placeholders. The archive path comes from
 * InstallerUtils.getJarPath, and a null javaopts is written as an empty string.
 */
package ru.ralvotec.workspace.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

final class InitScriptGenerator {
	private String appname;
	private String javaopts;
	
	InitScriptGenerator(String appname, String javaopts) {
		this.appname = appname;
		this.javaopts = javaopts;
	}
	
	String generate() {
		InputStream in = getClass().getResourceAsStream("linux-initscript-template.sh");
		String template = null;
		try {
			template = IOUtils.toString(in);
		} catch (IOException e1) {
			throw new RuntimeException("Init script template not loaded", e1);
		} finally {
			IOUtils.closeQuietly(in);
		}
		Map<String, String> valueMap = new HashMap<>();
		valueMap.put("appname", appname);
		valueMap.put("javaopts", (javaopts != null) ? javaopts : "");
		valueMap.put("jarfile", InstallerUtils.getJarPath());

		StrSubstitutor strSubstitutor = new StrSubstitutor(valueMap);
		// Placeholders are written as {{name}}, so {{appname}} in the template becomes the given
		// name, and StrSubstitutor's default ${name} form is not replaced.
		strSubstitutor.setVariablePrefix("{{");
		strSubstitutor.setVariableSuffix("}}");
		return strSubstitutor.replace(template);
	}
}
