/*
 * Table metadata whose detail type is RefBookDetailMetadata, adding a quick-filter parameter and
 * an array of note detail metadata.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;

public class RefBookMetadata extends BaseTableMetadata<RefBookDetailMetadata> {
	private static final long serialVersionUID = -5914930904121236803L;

	private ParamMetadata quickFilter;
	private RefBookNoteDetailMetadata[] notes;

	public ParamMetadata getQuickFilter() {
		return quickFilter;
	}

	/**
	 * The argument, named mainFilter, is stored as quickFilter.
	 */
	public void setQuickFilter(ParamMetadata mainFilter) {
		this.quickFilter = mainFilter;
	}

	public RefBookNoteDetailMetadata[] getNotes() {
		return notes;
	}

	public void setNotes(RefBookNoteDetailMetadata[] notes) {
		this.notes = notes;
	}
}
