/*
 * Exposes a RecordSet as an ODA result set, using a 1-based row cursor over the record array and
 * 1-based column indexes into the column metadata list. next() moves the cursor forward, limited
 * by the record count and by maxRows when maxRows is positive. Each getter resolves the current
 * record and looks up the field named in the metadata. It then returns that field's id or its
 * text, depending on the column's source type. Typed getters parse this string, and the overloads
 * that take a column name first map the name to an index through findColumn.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.List;

import org.eclipse.datatools.connectivity.oda.IBlob;
import org.eclipse.datatools.connectivity.oda.IClob;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.stimate.utils.DateUtils;

/**
 * Набор данных.
 */
public class ResultSet implements IResultSet {
	private int maxRows;
	/**
	 * The cursor is 0 before the first next() and after close(); row n reads records[n - 1].
	 */
	private int currentRowId;

	private IResultSetMetaData resultSetMetaData;
	private RecordSet recordSet;
	private List<OdaColumnMetadata> columnMetadata;

	public ResultSet(IResultSetMetaData resultSetMetaData, List<OdaColumnMetadata> columnMetadata, RecordSet recordSet) {
		this.resultSetMetaData = resultSetMetaData;
		this.columnMetadata = columnMetadata;
		this.recordSet = recordSet;
	}

	@Override
	public IResultSetMetaData getMetaData() throws OdaException {
		return resultSetMetaData;
	}

	@Override
	public void setMaxRows(int max) throws OdaException {
		maxRows = max;
	}

	@Override
	public boolean next() throws OdaException {
		int maxRows = getMaxRows();
		// A zero or negative maxRows means no limit; with 3 records and maxRows 2, next() returns
		// true twice and then false.
		if (maxRows == 0 || maxRows <= 0 || this.currentRowId < maxRows) {
			// Advances only while another record exists, so the cursor never passes the array
			// length.
			if (recordSet.getRecords().length >= currentRowId + 1) {
				currentRowId++;
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public void close() throws OdaException {
		// Rewinds the cursor so that a following next() starts again at the first record.
		currentRowId = 0;
	}

	@Override
	public int getRow() throws OdaException {
		return currentRowId;
	}

	@Override
	public String getString(int index) throws OdaException {
		return getValue(index);
	}

	// Обобщенный метод получения значений, null поддерживается (!)
	private String getValue(int index) throws OdaException {
		// The order of the metadata list defines the column indexes, so index 1 reads element 0.
		OdaColumnMetadata metadata = columnMetadata.get(index - 1);
		switch (metadata.getSourceType()) {
		case ID:
			return getRecordValueId(index);
		case TEXT:
			return getRecordValueText(index);
		default:
			throw new RuntimeException("Невозможно получить значение"); //$NON-NLS-1$
		}
	}

	@Override
	public String getString(String columnName) throws OdaException {
		return getString(findColumn(columnName));
	}

	@Override
	public int getInt(int index) throws OdaException {
		try {
			String text = getValue(index);
			// Null or empty text reads as 0; parse failures are wrapped in an OdaException.
			return Strings.isNullOrEmpty(text) ? 0 : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new OdaException(e);
		}
	}

	@Override
	public int getInt(String columnName) throws OdaException {
		return getInt(findColumn(columnName));
	}

	@Override
	public double getDouble(int index) throws OdaException {
		try {
			String text = getValue(index);
			// Commas become dots and spaces are removed first, so "1 234,5" parses as 1234.5.
			return Strings.isNullOrEmpty(text) ? 0 : Double.parseDouble(text.replace(",", ".").replace(" ", ""));
		} catch (NumberFormatException e) {
			throw new OdaException(e);
		}
	}

	@Override
	public double getDouble(String columnName) throws OdaException {
		return getDouble(findColumn(columnName));
	}

	@Override
	public BigDecimal getBigDecimal(int index) throws OdaException {
		throw new UnsupportedOperationException();
	}

	@Override
	public BigDecimal getBigDecimal(String columnName) throws OdaException {
		return getBigDecimal(findColumn(columnName));
	}

	@Override
	public Date getDate(int index) throws OdaException {
		try {
			String text = getValue(index);
			// Null or empty text yields null; parsing is done by DateUtils, and its ParseException
			// is rethrown as an OdaException.
			return Strings.isNullOrEmpty(text) ? null : DateUtils.parseDate(text);
		} catch (ParseException e) {
			throw new OdaException(e);
		}
	}

	@Override
	public Date getDate(String columnName) throws OdaException {
		return getDate(findColumn(columnName));
	}

	@Override
	public Time getTime(int index) throws OdaException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Time getTime(String columnName) throws OdaException {
		return getTime(findColumn(columnName));
	}

	@Override
	public Timestamp getTimestamp(int index) throws OdaException {
		try {
			String text = getValue(index);
			return Strings.isNullOrEmpty(text) ? null : DateUtils.parseTimestamp(text);
		} catch (ParseException e) {
			throw new OdaException(e);
		}
	}

	@Override
	public Timestamp getTimestamp(String columnName) throws OdaException {
		return getTimestamp(findColumn(columnName));
	}

	@Override
	public IBlob getBlob(int index) throws OdaException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IBlob getBlob(String columnName) throws OdaException {
		return getBlob(findColumn(columnName));
	}

	@Override
	public IClob getClob(int index) throws OdaException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IClob getClob(String columnName) throws OdaException {
		return getClob(findColumn(columnName));
	}

	@Override
	public boolean getBoolean(int index) throws OdaException {
		String id = getValue(index);
		// Only the exact string "1" is true; null, empty or any other value gives false.
		return "1".equals(id); //$NON-NLS-1$
	}

	@Override
	public boolean getBoolean(String columnName) throws OdaException {
		return getBoolean(findColumn(columnName));
	}

	@Override
	public Object getObject(int index) throws OdaException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getObject(String columnName) throws OdaException {
		return getObject(findColumn(columnName));
	}

	@Override
	public boolean wasNull() throws OdaException {
		// Always false, even though the getters can return null for a missing field.
		return false;
	}

	@Override
	public int findColumn(String columnName) throws OdaException {
		// Matches the derived column name, so ID columns must be looked up with their "_ID"
		// suffix. Optional.get() throws NoSuchElementException when no column matches, and when
		// names repeat the first match is used.
		OdaColumnMetadata column = columnMetadata.stream()
				.filter(c -> c.getColumnName().equals(columnName))
				.findFirst()
				.get();
		// column indexes are 1-based
		return columnMetadata.indexOf(column) + 1;
	}

	protected int getMaxRows() {
		return this.maxRows;
	}

	private Record getRecord() throws OdaException {
		// Needs a successful next() first; at row 0 the array index is -1 and the access fails.
		return recordSet.getRecords()[getRow() - 1];
	}

	private RecordValue getRecordValue(int index) throws OdaException {
		Record record = getRecord();
		// Looks up the record by field name, not by the suffixed column name.
		return record.get(columnMetadata.get(index - 1).getFieldName());
	}

	private String getRecordValueText(int index) throws OdaException {
		RecordValue recordValue = getRecordValue(index);
		// A field absent from the record yields null rather than an exception.
		return recordValue != null ? recordValue.getText() : null;
	}

	private String getRecordValueId(int index) throws OdaException {
		RecordValue recordValue = getRecordValue(index);
		return recordValue != null ? recordValue.getId() : null;
	}
}
