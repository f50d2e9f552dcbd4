/*
 * Immutable description of one result column: it ties a record field name to the column name
 * exposed to callers, and also holds the column's data type, its source kind (ID or TEXT) and a
 * scale. Each shorter constructor passes through to the five-argument one, which rejects nulls and
 * derives the exposed column name from the source kind.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl;

import com.google.common.base.Preconditions;

import ru.ralvotec.abi.stimate.birt.oda.impl.model.DataType;

/**
 * Метаданные источника данных.
 * Описывают фактические поля результата выборки.
 */
public class OdaColumnMetadata {
	private final String fieldName;
	/**
	 * Derived name that ResultSet.findColumn matches against; it can differ from fieldName, which
	 * is the key used to read the record.
	 */
	private final String columnName;
	private final DataType dataType;
	private final SourceType sourceType;
	private final int scale;

	/**
	 * For ID sources the name gets an "_ID" suffix, so a field "region" read as ID is exposed as
	 * "region_ID"; TEXT keeps the name as given.
	 */
	private static String calculateColumnName(String name, SourceType sourceType) {
		switch (sourceType) {
		case ID:
			return name + "_ID"; //$NON-NLS-1$
		case TEXT:
			return name;
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Uses the field name as the column name and -1 as the scale.
	 */
	public OdaColumnMetadata(String fieldName, DataType dataType, SourceType sourceType) {
		this(fieldName, fieldName, dataType, sourceType, -1);
	}

	public OdaColumnMetadata(String fieldName, DataType dataType, SourceType sourceType, int scale) {
		this(fieldName, fieldName, dataType, sourceType, scale);
	}

	public OdaColumnMetadata(String fieldName, String columnName, DataType dataType, SourceType sourceType) {
		this(fieldName, columnName, dataType, sourceType, -1);
	}

	/**
	 * Null checks run before anything else, so calculateColumnName never receives a null source
	 * type; the suffix is applied to columnName, not to fieldName.
	 */
	public OdaColumnMetadata(String fieldName, String columnName, DataType dataType, SourceType sourceType, int scale) {
		Preconditions.checkNotNull(fieldName);
		Preconditions.checkNotNull(columnName);
		Preconditions.checkNotNull(dataType);
		Preconditions.checkNotNull(sourceType);
		this.fieldName = fieldName;
		this.dataType = dataType;
		this.sourceType = sourceType;
		this.scale = scale;
		this.columnName = calculateColumnName(columnName, sourceType);
	}

	public String getColumnName() {
		return columnName;
	}

	public DataType getDataType() {
		return dataType;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getScale() {
		return scale;
	}

	public enum SourceType {
		ID, TEXT
	}
}
