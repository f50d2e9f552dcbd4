/*
 * Serializable record of a deferred file's id, name, system id and optional content type, readable
 * through getters only. Its creation time comes from the clock when it is constructed.
 */
package ru.ralvotec.common.io.deferred.shared;

import java.io.Serializable;

public class DeferredFileInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String id;
	private long createdTimestamp;
	private String systemId;
	
	private String name;
	private String contentType;
	
	public DeferredFileInfo() {
		this(null, null, null);
	}
	
	public DeferredFileInfo(String id, String name, String systemId) {
		this(id, name, systemId, null);
	}
	
	public DeferredFileInfo(String id, String name, String systemId, String contentType) {
		super();
		this.id = id;
		// Taken at construction, so every constructor, the no-argument one included, records the
		// current time in milliseconds, and a caller has no way to pass its own value.
		this.createdTimestamp = System.currentTimeMillis();
		this.systemId = systemId;
		this.name = name;
		this.contentType = contentType;
	}
	
	public String getId() {
		return id;
	}
	
	public long getCreatedTimestamp() {
		return createdTimestamp;
	}
	
	public String getSystemId() {
		return systemId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getContentType() {
		return contentType;
	}
	
}
