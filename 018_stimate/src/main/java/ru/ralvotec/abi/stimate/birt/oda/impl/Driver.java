package ru.ralvotec.abi.stimate.birt.oda.impl;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.LogConfiguration;
import org.eclipse.datatools.connectivity.oda.OdaException;

import ru.ralvotec.abi.stimate.birt.oda.impl.model.DataType;

/**
 * ODA-драйвер источника данных Сметы ("ru.ralvotec.abi.stimate.birt.oda").
 */
public class Driver implements IDriver {
	public static final String DOCUMENT_DATA_SET = "ru.ralvotec.abi.stimate.birt.oda.dataSet"; //$NON-NLS-1$
	public static final String ABL_DATA_SET = "ru.ralvotec.abi.stimate.birt.oda.ablDataSet"; //$NON-NLS-1$

	private Object appContext;

	@Override
	public IConnection getConnection(String dataSourceType) throws OdaException {
		Connection connection = new Connection();
		connection.setAppContext(appContext);
		return connection;
	}

	@Override
	public void setLogConfiguration(LogConfiguration logConfig) throws OdaException {
		// Логирование идет через slf4j приложения
	}

	@Override
	public int getMaxConnections() throws OdaException {
		return 0;
	}

	@Override
	public void setAppContext(Object context) throws OdaException {
		this.appContext = context;
	}

	/**
	 * Имя собственного типа по коду; совпадает с nativeDataType в plugin.xml. Одинаково для обоих
	 * типов наборов данных.
	 */
	public static String getNativeDataTypeName(String dataSetId, int nativeTypeCode) {
		return DataType.forCode(nativeTypeCode).name();
	}
}
