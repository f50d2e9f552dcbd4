/*
 * Base report page, extended by CubePage. isLoaded combines content and url: a page counts as
 * loaded when content is non-null, even if empty, or url is non-empty. pdf has neither a setter
 * nor a constructor assignment in this class, and id is set only by the two-argument constructor.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A page of a report: its view ident, module, content or URL.
 */
public class Page extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String content;
	private String module;
	private String title;
	private String url;
	private String viewIdent;
	private boolean fixed;
	private boolean pdf;
	private String id;

	/**
	 * Leaves every field null or false.
	 */
	public Page() {
	}

	public Page(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Null and "" both count as no URL.
	 */
	public boolean hasUrl() {
		return url != null && !url.isEmpty();
	}

	/**
	 * A page counts as loaded once it has content or a URL to show.
	 */
	public boolean isLoaded() {
		// Example: content "" with url null gives true; content null with url "" gives false.
		return content != null || hasUrl();
	}


	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getViewIdent() {
		return viewIdent;
	}

	public void setViewIdent(String viewIdent) {
		this.viewIdent = viewIdent;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public boolean isPdf() {
		return pdf;
	}

	public String getId() {
		return id;
	}
}
