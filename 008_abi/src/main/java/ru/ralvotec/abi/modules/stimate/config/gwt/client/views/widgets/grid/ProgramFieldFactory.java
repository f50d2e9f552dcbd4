/*
 * Field factory that builds on the default entity field and also attaches a program editor dialog
 * to fields whose names are in a configured list. Columns whose data type equals 14 never get that
 * dialog. A pluggable ProgramEditorFactory creates each ProgramEditor from the column metadata.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid;

import java.util.List;
import java.util.Objects;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.SelectRecordValueDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.ProgramEditor;

public class ProgramFieldFactory extends EntitiesGridColumnConfigsFactory.DefaultFieldFactory implements EntitiesGridColumnConfigsFactory.FieldFactory {
	
	public static interface ProgramEditorFactory {
		ProgramEditor create(ColumnMetadata columnMetadata);
	}
	
	public static interface ProgramEditorShowHandler {
		void onProgramEditorShow(ProgramEditor programEditor);
	}
	
	public ProgramFieldFactory(List<String> programFieldNames) {
		// The default editor factory ignores the column metadata and always returns a new
		// ProgramEditor.
		this(columnMetadata -> new ProgramEditor(), programFieldNames);
	}
	
	public ProgramFieldFactory(ProgramEditorFactory programEditorFactory, List<String> programFieldNames) {
		this.programEditorFactory = programEditorFactory;
		this.programFieldNames = programFieldNames;
	}

	@Override
	public RecordSetField createField(ColumnMetadata columnMetadata) {
		// The default setup runs first, including the colour dialog, and the program dialog is set
		// on the cell after it.
		RecordSetField field = super.createField(columnMetadata);
		// columns of data type 14 never get the program editor dialog
		if (!Objects.equals(columnMetadata.getDataType(), Integer.valueOf(14))) {
			if (programFieldNames.contains(columnMetadata.getFieldName())) {
				// The lambda defers editor creation to the dialog and passes this column's
				// metadata to the factory.
				SelectRecordValueDialog dialog = new SelectRecordValueDialog(() -> programEditorFactory.create(columnMetadata), "Редактор программ", 1000, 800); 
				field.getCell().setCustomDialog(dialog);
			}
		}
		return field;
	}
	

	private final ProgramEditorFactory programEditorFactory;
	/**
	 * Checked with contains for every column whose data type is not 14, so a null list throws
	 * NullPointerException on the first such column.
	 */
	private final List<String> programFieldNames;
}
