/*
 * Extends BaseTableMetadata, typed with itself as the detail type, and adds string fields module,
 * token, clsid, path, prm and progId, each exposed through plain accessors.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;

public class RefBookDetailMetadata extends BaseTableMetadata<RefBookDetailMetadata> {
	private static final long serialVersionUID = -546819579721043137L;

	private String module;
	private String token;
	private String clsid;
	private String path;
	private String prm;
	private String progId;

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Lists only the fields declared here, not those inherited from BaseTableMetadata.
	 */
	@Override
	public String toString() {
		return "RefBookDetailMetadata [module=" + module
				+ ", token=" + token + ", clsid=" + clsid + ", path=" + path + ", prm=" + prm
				+ ", progId=" + progId + "]";
	}

	public String getClsid() {
		return clsid;
	}

	public void setClsid(String clsid) {
		this.clsid = clsid;
	}

	public String getPrm() {
		return prm;
	}

	public void setPrm(String prm) {
		this.prm = prm;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getProgId() {
		return progId;
	}

	public void setProgId(String progId) {
		this.progId = progId;
	}

}
