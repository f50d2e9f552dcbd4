package ru.ralvotec.abi.gateway.common.model;

import java.util.Date;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A file or folder of the user's files.
 */
public class UserFile extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String fullPath;
	private Date lastModified;
	private String name;
	private String[] paths;
	private long size;
	private boolean directory;

	public UserFile() {
	}

	public UserFile(String[] paths, String name, boolean directory) {
		this.paths = paths;
		// The path as a user reads it (the drive, then the folders and the name); the view keys its nodes by it
		this.fullPath = String.join("\\", paths);
		this.name = name;
		this.directory = directory;
	}


	public String getFullPath() {
		return fullPath;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public String getName() {
		return name;
	}

	public String[] getPaths() {
		return paths;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isDirectory() {
		return directory;
	}
}
