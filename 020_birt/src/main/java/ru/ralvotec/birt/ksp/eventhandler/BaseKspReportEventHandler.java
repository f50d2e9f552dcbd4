/*
 * Runs a named data set from the report design over the "KSP Data Source" connection and hands its
 * result set to a caller-supplied extractor, for use from report event handlers. The overloads
 * stack from the top down: a column-name map per row builds on a per-row mapper, which builds on a
 * whole-result-set extractor, which builds on the full method with a flag for unknown parameters.
 * The full method checks the passed parameters against those the data set declares before it opens
 * a connection. It closes the connection, query and result set before returning or rethrowing.
 */
package ru.ralvotec.birt.ksp.eventhandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.querydefn.ParameterDefinition;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.eventadapter.ReportEventAdapter;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.elements.structures.DataSetParameter;
import org.eclipse.birt.report.model.api.elements.structures.OdaDataSetParameter;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

import ru.ralvotec.birt.utils.StimateOdaConnectionHelper;

public abstract class BaseKspReportEventHandler extends ReportEventAdapter {
  private static final String KSP_DATA_SOURCE_NAME = "KSP Data Source";

  /**
   * Each row becomes a LinkedHashMap from column name to string value, keeping column order; a
   * repeated column name keeps only its last value.
   */
  protected List<Map<String, String>> getData(String dataSetName, IReportContext reportContext, List<ParameterDefinition> params) throws BirtException, OdaException {
    return getData(dataSetName, reportContext, params, (rs, rowNum) -> {
      IResultSetMetaData resultMetaData = rs.getMetaData();
      Map<String, String> values = new LinkedHashMap<>();
      for(int i = 1; i <= resultMetaData.getColumnCount(); i++){
        String name = resultMetaData.getColumnName(i);
        values.put(name, rs.getString(i));
      }
      return values;
    });
  }

  /**
   * Wraps the mapper in an extractor that walks the whole result set, numbering rows from zero.
   */
  protected <T> List<T> getData(String dataSetName, IReportContext reportContext, List<ParameterDefinition> params, RowMapper<T> rowMapper) throws BirtException, OdaException {
    return getData(dataSetName, reportContext, params, rs -> {
      List<T> result = new ArrayList<>();
      int rowNum = 0;
      while(rs.next()) {
        result.add(rowMapper.map(rs, rowNum++));
      }
      return result;
    });
  }

  protected <T> T getData(String dataSetName, IReportContext reportContext, List<ParameterDefinition> params, ResultSetExtractor<T> resultSetExtractor) throws BirtException, OdaException {
    // Strict mode: a passed parameter the data set does not declare makes the call throw.
    return getData(dataSetName, reportContext, params, false, resultSetExtractor);
  }

  @SuppressWarnings("unchecked")
  protected <T> T getData(String dataSetName, IReportContext reportContext, List<ParameterDefinition> params, boolean ignoreWrongParams, ResultSetExtractor<T> resultSetExtractor) throws BirtException, OdaException {
    IReportRunnable runnable = reportContext.getReportRunnable();
    org.eclipse.birt.report.model.api.ReportDesignHandle designHandle = (ReportDesignHandle) runnable.getDesignHandle();
    org.eclipse.birt.report.model.api.DataSetHandle dset = designHandle.findDataSet(dataSetName);
    List<OdaDataSetParameter> odaParams = (List<OdaDataSetParameter>) dset.getProperty("parameters");

    List<String> odaParamsNames = odaParams.stream().map(DataSetParameter::getName).collect(Collectors.toList());
    List<ParameterDefinition> newParams = params.stream().filter(p -> odaParamsNames.contains(p.getName())).collect(Collectors.toList());
    if (newParams.size() != params.size()) {
      if (!ignoreWrongParams) {
        throw new IllegalStateException("Passed params don't match params defined at dataset [" + dataSetName + "]");
      } else {
        params = newParams;
      }
    }

    // The connection is opened before the query is built, so a failure while building it must
    // close the connection by hand before the exception is rethrown.
    final StimateOdaConnectionHelper connection = new StimateOdaConnectionHelper(reportContext, KSP_DATA_SOURCE_NAME);
    connection.open();
    IQuery query;
    try {
      query = connection.createAblQuery(dataSetName, params);
    } catch (Exception e) {
      connection.close();
      throw e;
    }

    // Here the reader, query and connection are closed whether execution and extraction succeed
    // or throw.
    T result;
    try {
      IResultSet rs = query.executeQuery();
      try {
        result = resultSetExtractor.extract(rs);
      } finally {
        rs.close();
      }
    } finally {
      try {
        query.close();
      } finally {
        connection.close();
      }
    }

    return result;
  }

  /**
   * Receives the open result set and owns moving through it; the result set is closed after it
   * returns or throws.
   */
  public interface ResultSetExtractor<T> {
    T extract(IResultSet resultSet) throws OdaException, ScriptException;
  }

  /**
   * Called once per row, after next() has moved to that row, with a zero-based row index.
   */
  public interface RowMapper<T> {
    T map(IResultSet resultSet, int rowNum) throws OdaException, ScriptException;
  }

}
