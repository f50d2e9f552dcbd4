/*
 * Answers BIRT's questions about the Stimate ODA source with fixed values: product name and
 * version, single unnamed result sets, named input parameters, no output parameters and no
 * sorting. It keeps only the connection it was created for and makes no gateway calls.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Возможности источника данных Сметы: один набор результатов, именованные входные параметры.
 */
public class DataSetMetaData implements IDataSetMetaData {
	private final IConnection connection;

	DataSetMetaData(IConnection connection) {
		this.connection = connection;
	}

	@Override
	public IConnection getConnection() throws OdaException {
		return connection;
	}

	@Override
	public IResultSet getDataSourceObjects(String catalog, String schema, String object, String version)
			throws OdaException {
		// Browsing source objects is not offered by this driver, and calling this method throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getDataSourceMajorVersion() throws OdaException {
		// The version numbers are fixed values and are not read from the Stimate server.
		return 1;
	}

	@Override
	public int getDataSourceMinorVersion() throws OdaException {
		return 0;
	}

	@Override
	public String getDataSourceProductName() throws OdaException {
		return "Stimate"; //$NON-NLS-1$
	}

	@Override
	public String getDataSourceProductVersion() throws OdaException {
		return "1.0"; //$NON-NLS-1$
	}

	@Override
	public int getSQLStateType() throws OdaException {
		// Error states are reported in the SQL99 style.
		return IDataSetMetaData.sqlStateSQL99;
	}

	@Override
	public boolean supportsMultipleResultSets() throws OdaException {
		return false;
	}

	@Override
	public boolean supportsMultipleOpenResults() throws OdaException {
		return false;
	}

	@Override
	public boolean supportsNamedResultSets() throws OdaException {
		return false;
	}

	@Override
	public boolean supportsNamedParameters() throws OdaException {
		// This matches the query, which keeps its parameters by name.
		return true;
	}

	@Override
	public boolean supportsInParameters() throws OdaException {
		return true;
	}

	@Override
	public boolean supportsOutParameters() throws OdaException {
		return false;
	}

	@Override
	public int getSortMode() {
		// The source does no sorting of its own.
		return IDataSetMetaData.sortModeNone;
	}
}
