package ru.ralvotec.common.io.deferred;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Deferred files manager system configuration properties
 * SpringBoot <code>application.properties</code> data binding.
 */
@Component
@ConfigurationProperties(prefix=DeferredFilesConfigurationProperties.PREFIX,
							ignoreUnknownFields=true)
public class DeferredFilesConfigurationProperties {
	public static final String PREFIX="workspace.deferredfiles";
	public static final String PROP_MAX_UPLOAD_SIZE=PREFIX+".max-upload-size";
	
	public static final int MAX_UPLOAD_SIZE_DEFAULT_VALUE = 5 * 1024 * 1024;
	
	private int maxUploadSize=MAX_UPLOAD_SIZE_DEFAULT_VALUE;

	/** Name of working directory for deferred files manager.<br> 
	 * Name of directory contained in system temp directory (<code>java.io.tmpdir</code>)<br>
	 * <i>value = 'ssk-deferred-files'</i>*/
	private String workingDir="ssk-deferred-files";

	/** Delimiter used in building file name for stored file*/
	private String filePrefixDelimiter="_";
	/** Maximum file name correction repeats in case when file name already used*/
	private int maxSaveRepeats=10;
	/** Lifetime of deferred file in milliseconds. <code>600000ms</code>(10min) by default*/
	private long fileLifetime=10L*60L*1000L;
	/** Cleanup interval in milliseconds. Every <code>cleanupInterval</code> lifetime of deferred files
	 * will be checked. <code>3600000ms</code>(1hour) by default*/
	private long cleanupInterval=60L*60L*1000L;
	
	/** If <code>true</code> deferred file will be removed on first access. Otherwise it will
	 * be removed only after lifetime expired. <code>false</code> by default.  */
	private boolean removeOnAccess=false;

	public int getMaxUploadSize() {
		return maxUploadSize;
	}

	public void setMaxUploadSize(int maxUploadSize) {
		this.maxUploadSize = maxUploadSize;
	}

	public String getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	public String getFilePrefixDelimiter() {
		return filePrefixDelimiter;
	}

	public void setFilePrefixDelimiter(String filePrefixDelimiter) {
		this.filePrefixDelimiter = filePrefixDelimiter;
	}

	public int getMaxSaveRepeats() {
		return maxSaveRepeats;
	}

	public void setMaxSaveRepeats(int maxSaveRepeats) {
		this.maxSaveRepeats = maxSaveRepeats;
	}

	public long getFileLifetime() {
		return fileLifetime;
	}

	public void setFileLifetime(long fileLifetime) {
		this.fileLifetime = fileLifetime;
	}

	public long getCleanupInterval() {
		return cleanupInterval;
	}

	public void setCleanupInterval(long cleanupInterval) {
		this.cleanupInterval = cleanupInterval;
	}

	public boolean isRemoveOnAccess() {
		return removeOnAccess;
	}

	public void setRemoveOnAccess(boolean removeOnAccess) {
		this.removeOnAccess = removeOnAccess;
	}
}
