/*
 * Pairs a cell's identity with its field metadata and derives editing capabilities from the
 * editor's edit-style bit flags.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.editing;

import java.io.Serializable;

import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.common.shared.util.EnumUtils;

class ReportCellMetadata implements Serializable {
	private static final long serialVersionUID = 1L;

	private ReportCellIdentity cellIdentity;
	private StimateFieldMetadata fieldMetadata;

	ReportCellMetadata(ReportCellIdentity cellIdentity,
			StimateFieldMetadata fieldMetadata) {
		this.cellIdentity = cellIdentity;
		this.fieldMetadata = fieldMetadata;
	}

	public String getPath() {
		// Delegates to the identity, so a null identity makes this throw.
		return cellIdentity.getPath();
	}

	public boolean isEditable() {
		// A cell counts as editable unless the inputNotAllowed bit is set in the editor's edit
		// style.
		return !EnumUtils.checkBit(EditStyle.inputNotAllowed, getFieldMetadata().getEditor().getEditStyle());
	}

	public boolean hasButtonOrList() {
		Integer editStyle = getFieldMetadata().getEditor().getEditStyle();
		// True when either the button bit or the comboBox bit is set, meaning the editor offers a
		// button or a drop-down list.
		return EnumUtils.checkBit(EditStyle.button, editStyle)
				|| EnumUtils.checkBit(EditStyle.comboBox, editStyle);
	}

	public StimateFieldMetadata getFieldMetadata() {
		return fieldMetadata;
	}

	public void setFieldMetadata(StimateFieldMetadata fieldMetadata) {
		this.fieldMetadata = fieldMetadata;
	}

	public ReportCellIdentity getCellIdentity() {
		return cellIdentity;
	}

	public void setCellIdentity(ReportCellIdentity cellIdentity) {
		this.cellIdentity = cellIdentity;
	}

}
