/*
 * Builds an absolute link to a document view: the current page address is kept and its hash
 * fragment is replaced by a route made of a fixed prefix and "&"-joined parameters. Each setter
 * stores one value and returns the builder, so calls chain and build() reads whatever was set. The
 * argument-less configName() and workplace() take their values from the current security context's
 * detail attributes instead of from the caller.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils;

import com.google.common.base.Strings;
import com.google.gwt.user.client.Window;

import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;

@SuppressWarnings("unused")
public class StimateDocumentUrlBuilder {
	private static final String BASE = "stimate.documents;document;";
	private String sectionId;
	private String objType;
	private boolean showAsModalCard = false;
	private String docId;
	private String workplace;
	private String configName;
	private boolean directLink = false;

	/**
	 * id and sectionId are written unconditionally, so unset values appear as the text "null",
	 * while the other parts are added only when set. For example,
	 * document("S1","T").docId("7").showAsModalCard() gives the hash
	 * "stimate.documents;document;id=T&sectionId=S1&docId=7&showAs=modalCard".
	 */
	public String build() {
		StringBuilder sb = new StringBuilder(BASE)
			.append("id=").append(objType)
			.append("&sectionId=").append(sectionId);
		if (!Strings.isNullOrEmpty(docId)) {
			sb.append("&docId=").append(docId);
		}
		if (showAsModalCard) {
			sb.append('&').append("showAs").append('=').append("modalCard");
		}
		if (!Strings.isNullOrEmpty(configName)) {
			sb.append('&').append("configName").append('=').append(configName);
		}
		if (!Strings.isNullOrEmpty(workplace)) {
			sb.append('&').append("workplace").append('=').append(workplace);
		}
		if (directLink) {
			// This is a bare flag with no "=" and no value.
			sb.append('&').append("directLink");
		}
		// The URL builder starts from the current window location, so the protocol, host, path and
		// query stay the same and only the fragment changes.
		return Window.Location.createUrlBuilder().setHash(sb.toString()).buildString();
	}

	public StimateDocumentUrlBuilder configName() {
		this.configName = ClientSecurity.get().getSecurityContext().getDetails().getAttribute("stimate.configName");
		return this;
	}

	public StimateDocumentUrlBuilder configName(String configName) {
		this.configName = configName;
		return this;
	}

	public StimateDocumentUrlBuilder docId(String docId) {
		this.docId = docId;
		return this;
	}

	public StimateDocumentUrlBuilder document(String sectionId, String objType) {
		this.sectionId = sectionId;
		this.objType = objType;
		return this;
	}

	public StimateDocumentUrlBuilder showAsModalCard() {
		showAsModalCard = true;
		return this;
	}

	public StimateDocumentUrlBuilder workplace() {
		this.workplace = ClientSecurity.get().getSecurityContext().getDetails().getAttribute("stimate.workplace");
		return this;
	}

	public StimateDocumentUrlBuilder workplace(String workplace) {
		this.workplace = workplace;
		return this;
	}

	public StimateDocumentUrlBuilder directLink() {
		directLink = true;
		return this;
	}
}
