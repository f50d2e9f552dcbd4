/*
 * Opens a connection through the ODA driver registered under STIMATE_ODA_DRIVER_ID and builds
 * queries of the ABL data set type on it from data sets in the running report's design. The
 * constructor gets the driver and a connection; open() must run before queries are created, and
 * close() ends the connection. Connection settings come from the named data source in the design,
 * with a ConfigName report parameter overriding its connection value. Gateway host and port are
 * read from platform preferences when a preferences service exists.
 */
package ru.ralvotec.birt.utils;

import java.util.List;
import java.util.Properties;

import org.eclipse.birt.data.engine.api.querydefn.ParameterDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.odaconsumer.DriverManager;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.core.runtime.Platform;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;

public class StimateOdaConnectionHelper {

    /**
     * Preference keys read under the driver id in the constructor.
     */
    public static final String GATEWAY_HOST = "abi.gw.http.host";

    public static final String GATEWAY_PORT = "abi.gw.http.port";

    public static final String DOCUMENT = "ru.ralvotec.abi.stimate.birt.oda.dataSet";

    /**
     * Query data set type passed to newQuery for every query this class creates.
     */
    public static final String ABL = "ru.ralvotec.abi.stimate.birt.oda.ablDataSet";

    private static final String STIMATE_ODA_DRIVER_ID = "ru.ralvotec.abi.stimate.birt.oda";

    private static final String QUERY_TEXT = "queryText";

    private static final String PASSWORD = "password";
    private static final String WORKPLACE = "workplace";
    private static final String USER = "user";
    private static final String CONNECTION = "connection";

    private static final String CONFIG_NAME_PARAM_NAME = "ConfigName";

    private final IReportContext reportContext;
    private final IConnection connection;
    private String dataSourceName;

    /**
     * Gets only the gateway keys that have a preference value.
     */
    final Properties gatewayProperties = new Properties();

    public StimateOdaConnectionHelper(IReportContext reportContext, String dataSourceName) throws DataException, OdaException {
        // The service can be null when no platform is running; the gateway properties then stay
        // empty.
        if (Platform.getPreferencesService() != null) {
            addProperty(GATEWAY_HOST, gatewayProperties);
            addProperty(GATEWAY_PORT, gatewayProperties);
        }
        this.reportContext = reportContext;
        this.dataSourceName = dataSourceName;
        IDriver driver = DriverManager.getInstance().getDriverHelper(STIMATE_ODA_DRIVER_ID);
        // The report's app context is set on the driver before the connection is created; the
        // connection is not opened here.
        driver.setAppContext(reportContext.getAppContext());
        connection = driver.getConnection(null);
    }

    private void addProperty(String propertyName, final Properties properties) {
        String value;
        // A null default makes a missing key return null, so it is skipped.
        value = Platform.getPreferencesService().getString(STIMATE_ODA_DRIVER_ID, propertyName, null, null);
        if (value != null) {
            properties.setProperty(propertyName, value);
        }
    }

    public void open() throws OdaException {
        // Connection properties are rebuilt from the design on every call.
        connection.open(connectionProperties());
    }

    private Properties connectionProperties() {
        IReportRunnable runnable = reportContext.getReportRunnable();
        ReportDesignHandle designHandle = (ReportDesignHandle) runnable.getDesignHandle();
        DataSourceHandle dsrc = designHandle.findDataSource(dataSourceName);
        Properties props = new Properties();
        // When a ConfigName report parameter holds, say, "test", the connection property is "test"
        // instead of the data source's connection value.
        Object configNameParam = reportContext.getParameterValue(CONFIG_NAME_PARAM_NAME);
        String configName;
        if (configNameParam != null)
            configName = String.valueOf(configNameParam);
        else
            configName = dsrc.getProperty(CONNECTION).toString();
        props.put(CONNECTION, configName);
        // toString is called on each of these values, so a data source that leaves one unset fails
        // here with NullPointerException.
        props.put(USER, dsrc.getProperty(USER).toString());
        props.put(WORKPLACE, dsrc.getProperty(WORKPLACE).toString());
        props.put(PASSWORD, dsrc.getProperty(PASSWORD).toString());
        return props;
    }

    /**
     * возврат подготовленного, но не исполненного запроса
     */
    public IQuery newPrepairedAblQuery(String dataSetName) throws DataException, OdaException {
        // The query is prepared from the data set's queryText but not executed and gets no
        // parameters; the caller owns and must close it.
        IReportRunnable runnable = reportContext.getReportRunnable();
        ReportDesignHandle designHandle = (ReportDesignHandle) runnable.getDesignHandle();
        final DataSetHandle dset = designHandle.findDataSet(dataSetName);
        final IQuery query = connection.newQuery(ABL); 
        // Cast to String, so queryText must be a string property.
        query.prepare((String) dset.getProperty(QUERY_TEXT));
        return query;
    }

    public void close() throws OdaException {
        connection.close();
    }

    /**
     * Beyond the prepared query, reads its metadata and binds each parameter's default input value
     * by name; a null list binds nothing.
     */
    public IQuery createAblQuery(String dataSetName, List<ParameterDefinition> params) throws OdaException {
        IReportRunnable runnable = reportContext.getReportRunnable();
        ReportDesignHandle designHandle = (ReportDesignHandle) runnable.getDesignHandle();
        final DataSetHandle dset = designHandle.findDataSet(dataSetName);
        final IQuery query = connection.newQuery(ABL);
        try {
            query.prepare((String) dset.getProperty(QUERY_TEXT));
            query.getMetaData();
        } catch (OdaException e) {
            // Closed before rethrowing, so a query whose prepare or metadata failed is never
            // handed to the caller.
            query.close();
            throw e;
        }
        if (params != null)
            try {
                for (ParameterDefinition param : params) {
                    query.setObject(param.getName(), param.getDefaultInputValue());
                }
            } catch (OdaException e) {
                // A failed binding also closes the query, leaving the caller nothing to release.
                query.close();
                throw e;
            }
        return query;
    }


}
