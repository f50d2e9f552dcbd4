/*
 * ODA query that reads Stimate data for BIRT in one of two modes, chosen by the data set type
 * given at creation. prepare stores the trimmed query text. getMetaData builds and caches the
 * column metadata: from the document configuration named by the text or, for an ABL program, by
 * running the program with the current parameters and keeping its data set. executeQuery then
 * reads all of the document's records, or reuses the kept ABL data, and wraps the records in a
 * result set limited by the max rows. Parameters are kept by name in insertion order, and every
 * gateway call goes through the connection's call so that it runs in that connection's session.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.SortSpec;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.core.model.DataSet;
import ru.ralvotec.abi.gateway.document.DocumentsGateway;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.programs.ProgramsGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.stimate.birt.oda.impl.model.DocumentFieldMetadata;

/**
 * Запрос к Смете.
 * <p>
 * Набор данных документов ({@link Driver#DOCUMENT_DATA_SET}): текст запроса "SectionID;DocCfgID",
 * необязательный параметр "ParentID". Читаются все записи документа.
 * </p>
 * <p>
 * Набор данных ABL ({@link Driver#ABL_DATA_SET}): текст запроса - идентификатор ABL-программы,
 * возвращающей набор данных; именованные параметры передаются программе JSON-объектом.
 * </p>
 */
public class Query implements IQuery {
	/**
	 * Named parameter whose value, when set, is passed as the parent id when document records are
	 * read.
	 */
	static final String PARENT_ID_PARAM = "ParentID"; //$NON-NLS-1$

	private final Connection connection;
	private final String dataSetType;
	/**
	 * Insertion order gives each name its 1-based position, which the index-based setters and
	 * findInParameter use.
	 */
	private final Map<String, Object> parameters = new LinkedHashMap<>();
	private String queryText;
	private int maxRows;
	/**
	 * Cached column metadata; null means it is built again the next time it is needed.
	 */
	private ResultSetMetaData metaData;
	/**
	 * Result of the last ABL program run, kept from getMetaData until executeQuery reads it.
	 */
	private DataSet ablDataSet;
	private SortSpec sortSpec;
	private QuerySpecification specification;

	Query(Connection connection, String dataSetType) {
		this.connection = connection;
		this.dataSetType = dataSetType;
	}

	@Override
	public void prepare(String queryText) throws OdaException {
		// Null, empty and blank texts are rejected here, so later steps can rely on a non-empty
		// trimmed text.
		if (queryText == null || queryText.trim().isEmpty()) {
			throw new OdaException("Пустой текст запроса"); //$NON-NLS-1$
		}
		this.queryText = queryText.trim();
		// A new text invalidates both the cached metadata and any kept ABL result.
		this.metaData = null;
		this.ablDataSet = null;
	}

	private boolean isAbl() {
		return Driver.ABL_DATA_SET.equals(dataSetType);
	}

	private String[] documentKey() throws OdaException {
		// Example: '12; 345' gives section '12' and config '345' after trimming, while 'a;b;c',
		// text without ';' and '12;' (split drops the trailing empty part, leaving one) all fail.
		String[] key = queryText.split(";"); //$NON-NLS-1$
		if (key.length != 2) {
			throw new OdaException("Ожидается текст запроса вида SectionID;DocCfgID: " + queryText); //$NON-NLS-1$
		}
		return new String[] { key[0].trim(), key[1].trim() };
	}

	@Override
	public IResultSetMetaData getMetaData() throws OdaException {
		// Built once and reused until cleared by prepare, close, a change to an ABL parameter or
		// an ABL execution.
		if (metaData == null) {
			try {
				metaData = isAbl() ? ablMetaData() : documentMetaData();
			} catch (RuntimeException e) {
				// Gateway failures reach BIRT as an OdaException.
				throw new OdaException(e);
			}
		}
		return metaData;
	}

	private ResultSetMetaData documentMetaData() throws OdaException {
		String[] key = documentKey();
		DocumentMetadata document = connection.call(
				() -> connection.getBean(DocumentsGateway.class).getDocumentsMetadata(key[0], key[1], false));
		// The document's grid columns become the result columns.
		return new ResultSetMetaData(document, fieldsMetadata(document.getGrid().getColumns()));
	}

	/**
	 * Колонки ABL-набора известны только после выполнения программы, поэтому программа выполняется
	 * здесь, а результат запоминается до executeQuery.
	 */
	private ResultSetMetaData ablMetaData() throws OdaException {
		int programId;
		try {
			// The whole trimmed text must be an integer program id: '42' works, while '42;1' or
			// 'abc' fails.
			programId = Integer.parseInt(queryText);
		} catch (NumberFormatException e) {
			throw new OdaException("Ожидается идентификатор ABL-программы: " + queryText); //$NON-NLS-1$
		}
		// With no parameters the program gets null rather than an empty JSON object; otherwise it
		// gets one object built from the map in insertion order, e.g. {"code":7}.
		String params = parameters.isEmpty() ? null : new Gson().toJson(parameters);
		ablDataSet = connection.call(
				() -> connection.getBean(ProgramsGateway.class).executeGetDatasetProgramWithParam(programId, params));
		// A program that returns no column list gives a result with no columns.
		ColumnMetadata[] columns = ablDataSet.getColumns() != null ? ablDataSet.getColumns() : new ColumnMetadata[0];
		// The columns are wrapped in a grid and a document so that ABL results use the same
		// metadata type as documents.
		GridMetadata grid = new GridMetadata();
		grid.setColumns(columns);
		DocumentMetadata document = new DocumentMetadata();
		document.setGrid(grid);
		return new ResultSetMetaData(document, fieldsMetadata(columns));
	}

	private static Map<String, DocumentFieldMetadata> fieldsMetadata(ColumnMetadata[] columns) {
		// Keyed by field name, so a later column with the same field name replaces an earlier one.
		Map<String, DocumentFieldMetadata> result = new HashMap<>();
		for (ColumnMetadata column : columns) {
			Integer type = column.getDataType();
			// Колонки называются по краткому имени поля, а без него - по имени поля
			String shortName = column.getShortName() != null ? column.getShortName() : column.getFieldName();
			result.put(column.getFieldName(), new DocumentFieldMetadata(column.getFieldName(), shortName,
					type != null ? type : -1));
		}
		return result;
	}

	@Override
	public IResultSet executeQuery() throws OdaException {
		// Makes sure metadata exists; in ABL mode this runs the program if it has not yet run for
		// the current parameters.
		ResultSetMetaData resultMetaData = (ResultSetMetaData) getMetaData();
		RecordSet recordSet;
		try {
			if (isAbl()) {
				// A data set with no data falls through to the empty record set below.
				recordSet = ablDataSet.getData() != null ? ablDataSet.getData().getRecordSet() : null;
				// Записи программы приходят без имен атрибутов
				if (recordSet != null) {
					RecordUtils.setAttributes(recordSet.getRecords(), resultMetaData.getAttributes());
				}
				// следующее выполнение снова вызывает программу
				metaData = null;
			} else {
				String[] key = documentKey();
				// The parent id may be any object and is passed as its string form, or as null
				// when the parameter is not set.
				Object parentId = parameters.get(PARENT_ID_PARAM);
				recordSet = connection.call(() -> connection.getBean(DocumentsGateway.class)
						.getAllDocuments(key[0], key[1], parentId != null ? parentId.toString() : null));
				recordSet = RecordUtils.expandRecordSet(recordSet, resultMetaData.getAttributes());
			}
		} catch (RuntimeException e) {
			throw new OdaException(e);
		}
		// An empty record set is substituted, so the result set never receives null.
		if (recordSet == null) {
			recordSet = new RecordSet();
			recordSet.setRecords(new ru.ralvotec.abi.gateway.refbook.model.Record[0]);
		}
		ResultSet resultSet = new ResultSet(resultMetaData, resultMetaData.getOdaColumnsMetadata(), recordSet);
		// The row limit is handed to the result set as is; 0 is the unset default.
		resultSet.setMaxRows(maxRows);
		return resultSet;
	}

	@Override
	public void setAppContext(Object context) throws OdaException {
	}

	@Override
	public void setProperty(String name, String value) throws OdaException {
	}

	@Override
	public void close() throws OdaException {
		// close only drops the cached metadata and the ABL data; the parameters and the prepared
		// text stay.
		metaData = null;
		ablDataSet = null;
	}

	@Override
	public void setMaxRows(int max) throws OdaException {
		maxRows = max;
	}

	@Override
	public int getMaxRows() throws OdaException {
		return maxRows;
	}

	@Override
	public void clearInParameters() throws OdaException {
		parameters.clear();
	}

	@Override
	public void setObject(String parameterName, Object value) throws OdaException {
		// A null value is still stored under its name, so the parameter keeps its position. In
		// document mode the metadata does not depend on parameters, so the cache is kept.
		parameters.put(parameterName, value);
		// параметры ABL-программы меняют ее результат
		if (isAbl()) {
			metaData = null;
		}
	}

	@Override
	public void setObject(int parameterId, Object value) throws OdaException {
		setObject(parameterName(parameterId), value);
	}

	private String parameterName(int parameterId) throws OdaException {
		List<String> names = new ArrayList<>(parameters.keySet());
		// Positions refer only to names already set by name: with parameters year then code, id 2
		// is code. An id of 0 or past the end fails, so a parameter cannot be set by position for
		// the first time.
		if (parameterId < 1 || parameterId > names.size()) {
			throw new OdaException("Параметры запроса Сметы задаются по имени"); //$NON-NLS-1$
		}
		return names.get(parameterId - 1);
	}

	@Override
	public void setInt(String parameterName, int value) throws OdaException {
		setObject(parameterName, value);
	}

	@Override
	public void setInt(int parameterId, int value) throws OdaException {
		setObject(parameterId, value);
	}

	@Override
	public void setDouble(String parameterName, double value) throws OdaException {
		setObject(parameterName, value);
	}

	@Override
	public void setDouble(int parameterId, double value) throws OdaException {
		setObject(parameterId, value);
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal value) throws OdaException {
		setObject(parameterName, value);
	}

	@Override
	public void setBigDecimal(int parameterId, BigDecimal value) throws OdaException {
		setObject(parameterId, value);
	}

	@Override
	public void setString(String parameterName, String value) throws OdaException {
		setObject(parameterName, value);
	}

	@Override
	public void setString(int parameterId, String value) throws OdaException {
		setObject(parameterId, value);
	}

	@Override
	public void setDate(String parameterName, Date value) throws OdaException {
		// Dates, times and timestamps are passed as their toString text, e.g. a java.sql.Date as
		// yyyy-mm-dd; null stays null.
		setObject(parameterName, value != null ? value.toString() : null);
	}

	@Override
	public void setDate(int parameterId, Date value) throws OdaException {
		setObject(parameterId, value != null ? value.toString() : null);
	}

	@Override
	public void setTime(String parameterName, Time value) throws OdaException {
		setObject(parameterName, value != null ? value.toString() : null);
	}

	@Override
	public void setTime(int parameterId, Time value) throws OdaException {
		setObject(parameterId, value != null ? value.toString() : null);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp value) throws OdaException {
		setObject(parameterName, value != null ? value.toString() : null);
	}

	@Override
	public void setTimestamp(int parameterId, Timestamp value) throws OdaException {
		setObject(parameterId, value != null ? value.toString() : null);
	}

	@Override
	public void setBoolean(String parameterName, boolean value) throws OdaException {
		setObject(parameterName, value);
	}

	@Override
	public void setBoolean(int parameterId, boolean value) throws OdaException {
		setObject(parameterId, value);
	}

	@Override
	public void setNull(String parameterName) throws OdaException {
		setObject(parameterName, null);
	}

	@Override
	public void setNull(int parameterId) throws OdaException {
		setObject(parameterId, null);
	}

	@Override
	public int findInParameter(String parameterName) throws OdaException {
		// Returns the 1-based position, or 0 for an unknown name, since indexOf gives -1.
		return new ArrayList<>(parameters.keySet()).indexOf(parameterName) + 1;
	}

	@Override
	public IParameterMetaData getParameterMetaData() throws OdaException {
		return null;
	}

	@Override
	public void setSortSpec(SortSpec sortBy) throws OdaException {
		// The sort spec and the query specification are only stored and returned.
		this.sortSpec = sortBy;
	}

	@Override
	public SortSpec getSortSpec() throws OdaException {
		return sortSpec;
	}

	@Override
	public void setSpecification(QuerySpecification querySpec) throws OdaException {
		this.specification = querySpec;
	}

	@Override
	public QuerySpecification getSpecification() {
		return specification;
	}

	@Override
	public String getEffectiveQueryText() {
		// The prepared text is used exactly as stored, or null before prepare.
		return queryText;
	}

	@Override
	public void cancel() throws OdaException {
		// Cancelling a running query is not offered, and calling this method throws.
		throw new UnsupportedOperationException();
	}
}
