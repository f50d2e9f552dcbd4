/*
 * Combines several changelogs into one Liquibase changelog file. A caller builds it from a list of
 * ChangeLog objects or from a comma-separated string of locations. On the first getChangeLog call,
 * it loads an XML template resource that sits beside the class, replaces the includes marker with
 * one include element per member, writes the result to a temporary file and caches that file's
 * URL. close deletes the file, so a URL cached earlier points to nothing after close.
 */
package ru.ralvotec.abi.liquibase.spring.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import ru.ralvotec.abi.liquibase.spring.ChangeLog;
import ru.ralvotec.abi.liquibase.spring.SpringLiquibaseException;

/**
 * Class to composite changesets
 */
public class CompositeChangeLog implements ChangeLog {
	/** Composited changesets	*/
	protected List<ChangeLog> composition;
	
	private String changeLog;
	private File tmpFile;
	
	protected CompositeChangeLog() {
	}

	/**
	 * @param composition composited changesets
	 */
	public CompositeChangeLog(List<ChangeLog> composition) {
		this.composition = composition;
	}

	/**
	 * @param compositionString list of URLs
	 */
	public CompositeChangeLog(String compositionString) {
		// Parts are not trimmed, so "a.xml, b.xml" yields a second location with a leading space;
		// an empty string gives one empty location.
		String[] parts = compositionString.split(",");
		
		composition = new ArrayList<>(parts.length);
		
		for (String part : parts) {
			composition.add(new SimpleChangeLog(part));
		}
	}

	private String createChangeLog() {
		try {
			tmpFile = File.createTempFile("tmp-abi-liquibase-", "-changelog.xml");
			
			String template;
			try (InputStream templateStream = CompositeChangeLog.class.getResourceAsStream(CompositeChangeLog.class.getSimpleName() + ".template.xml")) {
				template = IOUtils.toString(templateStream);
			}

			StringBuilder imports = new StringBuilder();
			
			for (ChangeLog element : composition) {
				// Member locations are inserted as they are, with no XML escaping; calling
				// getChangeLog here also makes nested composites write their own temporary files.
				imports.append("<include file=\"" + element.getChangeLog() + "\"/>");
				imports.append("\n");
			}
			
			template = template.replace("<!-- includes -->", imports.toString());

			FileUtils.writeStringToFile(tmpFile, template, "utf-8");
			
			return "file:" + tmpFile.getAbsolutePath();
		} catch (IOException e) {
			throw new SpringLiquibaseException("Could not create temporary file for composite changeset", e);
		}
	}

	@Override
	public String getChangeLog() {
		// The file is written lazily and without synchronization, once per instance on the first
		// call.
		if (changeLog == null) {
			changeLog = createChangeLog();
		}
		
		return changeLog;
	}

	@Override
	public void close() throws Exception {
		// The delete result is ignored, so a file that cannot be deleted is left behind without
		// notice.
		if (tmpFile != null && tmpFile.exists()) {
			@SuppressWarnings("unused")
			boolean notused = tmpFile.delete();
		}
	}

}
