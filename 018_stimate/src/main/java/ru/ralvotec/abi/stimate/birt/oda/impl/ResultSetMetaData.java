/*
 * Builds the ODA column list for a document's result set and answers column queries from it. The
 * constructor takes the record field names from the document's grid and fields. For each name it
 * appends one or two column descriptors chosen by createMetadata, so the column count can exceed
 * the number of fields. Every index-based getter takes the 1-based ODA column index and reads
 * entry index − 1 of that list. An index of 0, or one past the count, makes List.get throw
 * IndexOutOfBoundsException rather than OdaException.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.stimate.birt.oda.impl.model.DataType;
import ru.ralvotec.abi.stimate.birt.oda.impl.model.DocumentFieldDataType;
import ru.ralvotec.abi.stimate.birt.oda.impl.model.DocumentFieldMetadata;

public class ResultSetMetaData implements IResultSetMetaData
{
	/**
	 * Flattened columns in field order; a field expanded into an ID column and a TEXT column
	 * contributes two adjacent entries with the same name.
	 */
	private final List<OdaColumnMetadata> metadata = new ArrayList<OdaColumnMetadata>();
	private final DocumentMetadata documentMetadata;
	private final String[] attributes;

	/**
	 * Example: fields ID, Status and a RefBook field X give columns ID, Status(ID), Status(TEXT),
	 * X(ID) and X(TEXT), so getColumnCount returns 5 and getColumnName(3) returns Status. A field
	 * with no entry in metadatas reaches createMetadata with null.
	 */
	public ResultSetMetaData(DocumentMetadata document, Map<String, DocumentFieldMetadata> metadatas){
		this.documentMetadata = document;
		this.attributes = RecordUtils.getRecordFields(
				document.getGrid(), document.getFields());

    	for (String name : this.attributes) {
    		this.metadata.addAll(createMetadata(name, metadatas.get(name)));
		}
	}

	/**
	 * The fixed system field names are matched first and win over any supplied metadata. Only
	 * other names consult the metadata's data type, and missing metadata yields a pair of String
	 * columns.
	 */
	private List<OdaColumnMetadata> createMetadata(String name, DocumentFieldMetadata metadata) {
		switch (name) {
		case "ID":
		case "DocCfgID":
		case "ParentID":
			return Arrays.asList(
					new OdaColumnMetadata(name, DataType.Integer, OdaColumnMetadata.SourceType.TEXT)
			);
		case "Status":
		case "CreateUser":
		case "UpdateUser":
			return Arrays.asList(
					new OdaColumnMetadata(name, DataType.Integer, OdaColumnMetadata.SourceType.ID),
					new OdaColumnMetadata(name, DataType.String, OdaColumnMetadata.SourceType.TEXT)
			);
		case "IntNum":
			return Arrays.asList(
					new OdaColumnMetadata(name, "ПорядковыйНомер", DataType.Integer, OdaColumnMetadata.SourceType.TEXT)
			);
		case "Quantum":
			return Arrays.asList(
					new OdaColumnMetadata(name, "КоличествоЗаписей", DataType.Integer, OdaColumnMetadata.SourceType.TEXT)
			);
		// The built-in Amount field uses scale 2, unlike the Amount data type below, which uses
		// scale 3.
		case "Amount":
			return Arrays.asList(
					new OdaColumnMetadata(name, "Сумма", DataType.Double, OdaColumnMetadata.SourceType.TEXT, 2)
			);
		case "UsedDate":
			return Arrays.asList(
					new OdaColumnMetadata(name, DataType.Date, OdaColumnMetadata.SourceType.TEXT)
			);
		case "CreateTime":
			return Arrays.asList(
					new OdaColumnMetadata(name, "ДатаСоздания", DataType.Timestamp, OdaColumnMetadata.SourceType.TEXT)
			);
		case "UpdateTime":
			return Arrays.asList(
					new OdaColumnMetadata(name, "ДатаРедактирования", DataType.Timestamp, OdaColumnMetadata.SourceType.TEXT)
			);
		case "Doc$Title":
			return Arrays.asList(
					new OdaColumnMetadata(name, "Наименование", DataType.String, OdaColumnMetadata.SourceType.TEXT)
			);
	}

		if (metadata != null) {
			final String shortName = metadata.getShortName();
			switch (DocumentFieldDataType.forValue(metadata.getDocumentFieldDataType())) {
			case Integer:
				return Arrays.asList(
						new OdaColumnMetadata(name, shortName, DataType.Integer, OdaColumnMetadata.SourceType.TEXT)
				);

			case Date:
				return Arrays.asList(
						new OdaColumnMetadata(name, shortName, DataType.Date, OdaColumnMetadata.SourceType.TEXT)
				);

			case Timestamp:
				return Arrays.asList(
						new OdaColumnMetadata(name, shortName, DataType.Timestamp, OdaColumnMetadata.SourceType.TEXT)
				);

			// Reference-like types, like the default case, expand into an integer ID column
			// followed by a String TEXT column.
			case List:
			case RefBook:
			case Multiplicity:
			case StringRef:
				return Arrays.asList(
						new OdaColumnMetadata(name, shortName, DataType.Integer, OdaColumnMetadata.SourceType.ID),
						new OdaColumnMetadata(name, shortName, DataType.String, OdaColumnMetadata.SourceType.TEXT)
				);

			case Logical:
				return Arrays.asList(
						new OdaColumnMetadata(name, shortName, DataType.Boolean, OdaColumnMetadata.SourceType.ID)
				);

			case Amount:
				return Arrays.asList(
						new OdaColumnMetadata(name, shortName, DataType.Double,
								OdaColumnMetadata.SourceType.TEXT, 3)
				);

			case Money:
				return Arrays.asList(
						new OdaColumnMetadata(name, shortName, DataType.Double,
								OdaColumnMetadata.SourceType.TEXT, 2)
				);

			case String:
			case Dimensionless:
			case ModuleClass:
				return Arrays.asList(
						new OdaColumnMetadata(name, shortName, DataType.String, OdaColumnMetadata.SourceType.TEXT)
				);

			case Fractional:
				return Arrays.asList(
						new OdaColumnMetadata(name, shortName, DataType.Double, OdaColumnMetadata.SourceType.TEXT)
				);

			default:
					return Arrays.asList(
							new OdaColumnMetadata(name, shortName, DataType.Integer, OdaColumnMetadata.SourceType.ID),
							new OdaColumnMetadata(name, shortName, DataType.String, OdaColumnMetadata.SourceType.TEXT)
					);
			}

		} else {
			// Without field metadata the type is unknown, so both the ID and the TEXT column are
			// typed as String and carry no short name.
			return Arrays.asList(
					new OdaColumnMetadata(name, DataType.String, OdaColumnMetadata.SourceType.ID),
					new OdaColumnMetadata(name, DataType.String, OdaColumnMetadata.SourceType.TEXT)
			);
		}
	}

	@Override
	public int getColumnCount() throws OdaException {
		return this.metadata.size();
	}

	@Override
	public String getColumnName(int index) throws OdaException {
		return this.metadata.get(index - 1).getColumnName();
	}

	@Override
	public String getColumnLabel(int index) throws OdaException {
		// The label is the same column name; the short name stored in OdaColumnMetadata is not
		// used here.
		return this.metadata.get(index - 1).getColumnName();
	}

	@Override
	public int getColumnType(int index) throws OdaException {
		OdaColumnMetadata meta = this.metadata.get(index - 1);
		return meta.getDataType().getCode();
	}

	@Override
	public String getColumnTypeName(int index) throws OdaException {
		int nativeTypeCode = getColumnType(index);
		// Maps the DataType code to its native type name through Driver, keyed by this data set
		// id.
		return Driver.getNativeDataTypeName("ru.ralvotec.abi.stimate.birt.oda.dataSet", nativeTypeCode);
	}

	@Override
	public int getColumnDisplayLength(int index) throws OdaException {
		// Display length, precision and nullability return the same constants for every column;
		// only scale varies per column.
		return 8;
	}

	@Override
	public int getPrecision(int index) throws OdaException {
		return -1;
	}

	@Override
	public int getScale(int index) throws OdaException {
		// Scale comes from the descriptor, for example 2 for Money and 3 for the Amount data type.
		return this.metadata.get(index - 1).getScale();
	}

	@Override
	public int isNullable(int index) throws OdaException {
		return 2;
	}

	public DocumentMetadata getDocumentMetadata() {
		return this.documentMetadata;
	}

	public String[] getAttributes() {
		return this.attributes;
	}

	/**
	 * Uses the same 1-based index as the ODA getters.
	 */
	public OdaColumnMetadata getOdaColumnMetadata(int index) {
		return this.metadata.get(index - 1);
	}

	/**
	 * Returns the backing list itself, so a caller that modifies it changes the column count and
	 * the indices seen by every getter.
	 */
	public List<OdaColumnMetadata> getOdaColumnsMetadata() {
		return this.metadata;
	}
}
