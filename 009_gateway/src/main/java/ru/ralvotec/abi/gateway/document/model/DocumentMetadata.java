/*
 * Metadata for a document type, extending the base table metadata with toolbar and menu buttons,
 * forms, templates, states, a filter and two flags. The annotated fields name the STIML nodes and
 * attributes the mapper binds them to: array fields to item children of the Forms, Samples and
 * Status nodes, and the two strings to the Sequence and ImageCfgID attributes.
 */
package ru.ralvotec.abi.gateway.document.model;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;

/**
 * Details are typed as DocumentDetailMetadata, the same type argument that class uses, which lets
 * DocumentDetailMetadata.asDocumentMetadata copy details across.
 */
public class DocumentMetadata extends BaseTableMetadata<DocumentDetailMetadata> {
	
	private static final long serialVersionUID = 1L;

	private BaseToolMetadata[] toolButtons;

	/**
	 * Each item child under the Forms node becomes one FormMetadata entry.
	 */
	@StimlNodes(value = "Forms", nodeNames = "item")
	private FormMetadata[] forms;
	
	private BaseToolMetadata[] menuMetadata;
	
	/**
	 * Templates come from the Samples node, whose name differs from the field name.
	 */
	@StimlNodes(value = "Samples", nodeNames = "item")
	private DocumentTemplate[] templates;
	
	@StimlNodeAttribute("Sequence") 
	private String sequenceName;
	
	@StimlNodeAttribute("ImageCfgID") 
	private String imageDocCfg;
	
	/**
	 * Neither flag has an annotation, and both default to false until a setter runs.
	 */
	private boolean hasTree;
	
	private boolean forceUpdates;
	
	/**
	 * States come from item children of the Status node. DocumentContextMenuStatus carries the
	 * same DocumentState type.
	 */
	@StimlNodes(value = "Status", nodeNames = "item")
	private DocumentState[] states;
	
	/**
	 * Not annotated, so it is filled only through setFilter.
	 */
	private DocumentFilter filter;
	

	public BaseToolMetadata[] getToolButtons() {
		return toolButtons;
	}
	public void setToolButtons(BaseToolMetadata[] toolButtons) {
		this.toolButtons = toolButtons;
	}
	public FormMetadata[] getForms() {
		return forms;
	}
	public void setForms(FormMetadata[] forms) {
		this.forms = forms;
	}
	public BaseToolMetadata[] getMenuMetadata() {
		return menuMetadata;
	}
	public void setMenuMetadata(BaseToolMetadata[] menuMetadata) {
		this.menuMetadata = menuMetadata;
	}
	public String getSequenceName() {
		return sequenceName;
	}
	public void setSequenceName(String sequenceName) {
		this.sequenceName = sequenceName;
	}
	public String getImageDocCfg() {
		return imageDocCfg;
	}
	public void setImageDocCfg(String imageDocCfg) {
		this.imageDocCfg = imageDocCfg;
	}
	public boolean isHasTree() {
		return hasTree;
	}
	public void setHasTree(boolean hasTree) {
		this.hasTree = hasTree;
	}
	
	public DocumentTemplate[] getTemplates() {
		return templates;
	}
	
	public void setTemplates(DocumentTemplate[] templates) {
		this.templates = templates;
	}
	public boolean isForceUpdates() {
		return forceUpdates;
	}
	public void setForceUpdates(boolean forceUpdates) {
		this.forceUpdates = forceUpdates;
	}
	
	public DocumentState[] getStates() {
		return states;
	}
	
	public void setStates(DocumentState[] states) {
		this.states = states;
	}
	
	public DocumentFilter getFilter() {
		return filter;
	}
	public void setFilter(DocumentFilter filter) {
		this.filter = filter;
	}
	
	
}
