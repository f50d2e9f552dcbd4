/*
 * Deprecated static builders that fill new gateway column, parameter and editor metadata objects
 * from plain arguments through their setters.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.common.base.Strings;

import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorConfig;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;

@Deprecated
public class StimateMetadataUtils {

	private StimateMetadataUtils() {

	}

	/**
	 * Copies header, field name, width, editor and id onto a new ColumnMetadata.
	 */
	public static ColumnMetadata createColumnMetadata(String header, String fieldname, String id, int width, boolean isEditable, EditorMetadata editorMetadata) {

		ColumnMetadata columnMetadata = new ColumnMetadata();
		columnMetadata.setHeader(header);
		columnMetadata.setFieldName(fieldname);
		columnMetadata.setWidth(width);
		columnMetadata.setEditor(editorMetadata);
		columnMetadata.setId(id);

		return columnMetadata;

	}

	public static ParamMetadata createParamMetadata(String header, String fieldname, String id, int deep, EditorMetadata editorMetadata) {

			ParamMetadata metadata = new ParamMetadata();
			// Every parameter built here is flagged with paramOptions set to true.
			metadata.setParamOptions(true);
			metadata.setEditor(editorMetadata);
			metadata.setId(id);
			metadata.setHeader(header);
			metadata.setDeep(deep);
			metadata.setFieldName(fieldname);
			return metadata;

	}

	public static EditorMetadata createEditorMetadata(int editStyle, String module, String objType) {

		EditorMetadata editorMetadata = new EditorMetadata();
		editorMetadata.setEditStyle(editStyle);
		// An EditorConfig is attached when either module or objType is non-empty. With both null
		// or empty, this method sets no config on the editor.
		if (!Strings.isNullOrEmpty(module) || !Strings.isNullOrEmpty(objType)) {
			editorMetadata.setEditorConfig(new EditorConfig(module, objType));
		}
		return editorMetadata;

	}

}
