package ru.ralvotec.abi.gateway.support.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A file attached to a support request: the id of the uploaded (deferred) file and its name.
 */
public class SupportRequestAttachment extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String fileId;
	private String fileName;

	public SupportRequestAttachment() {
	}

	public SupportRequestAttachment(String fileId, String fileName) {
		this.fileId = fileId;
		this.fileName = fileName;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
