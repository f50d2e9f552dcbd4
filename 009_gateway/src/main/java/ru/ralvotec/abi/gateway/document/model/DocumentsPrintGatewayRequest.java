/*
 * Carries a print request: the configuration id, the ids of the documents to print and the
 * columns, each column with a header, width and field name. Both arrays are stored as given, not
 * copied, and the class has no setters for them.
 */
package ru.ralvotec.abi.gateway.document.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A request to print a list of documents with the chosen columns.
 */
public class DocumentsPrintGatewayRequest extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private DocumentPrintColumnInfo[] columns;
	private String docCfgId;
	private String[] documentsIds;

	public DocumentsPrintGatewayRequest() {
	}

	public DocumentsPrintGatewayRequest(String docCfgId, String[] documentsIds, DocumentPrintColumnInfo[] columns) {
		this.docCfgId = docCfgId;
		this.documentsIds = documentsIds;
		this.columns = columns;
	}


	public DocumentPrintColumnInfo[] getColumns() {
		return columns;
	}

	public String getDocCfgId() {
		return docCfgId;
	}

	public String[] getDocumentsIds() {
		return documentsIds;
	}

	public static class DocumentPrintColumnInfo extends BaseStimateModel {
		private static final long serialVersionUID = 1L;

		private String fieldName;
		private String header;
		/**
		 * An int that stays 0 when the column is built by the empty constructor.
		 */
		private int width;

		public DocumentPrintColumnInfo() {
		}

		/**
		 * The argument order is header, width, field name, unlike the field order, so positional
		 * calls must follow it.
		 */
		public DocumentPrintColumnInfo(String header, int width, String fieldName) {
			this.header = header;
			this.width = width;
			this.fieldName = fieldName;
		}


		public String getFieldName() {
			return fieldName;
		}

		public String getHeader() {
			return header;
		}

		public int getWidth() {
			return width;
		}
	}
}
