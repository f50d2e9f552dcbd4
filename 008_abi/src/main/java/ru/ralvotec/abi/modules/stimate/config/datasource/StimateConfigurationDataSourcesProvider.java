package ru.ralvotec.abi.modules.stimate.config.datasource;

import com.google.common.base.Strings;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.ThreadSafe;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigParseException;
import ru.ralvotec.abi.gateway.connection.model.ConnectionDbParams;
import ru.ralvotec.abi.gateway.impl.com.DispatchGateway;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClientManager;
import ru.ralvotec.abi.gateway.impl.com.connection.ComConnectionConfigGateway;
import ru.ralvotec.abi.gateway.impl.com.dispatcher.DispatchGatewayManager;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.shared.GatewayException;

/**
 * Анализатор файлов сохраненных подключений. Выбирает из списка сохраненных подключений те файлы,
 * в которых содержатся настройки подключения к БД конфигурации, создает DataSource для каждого такого файла.
 */
@ThreadSafe
public class StimateConfigurationDataSourcesProvider {

    /**
     * All state is static and filled once per class loader. Connections added or repaired later
     * are not seen until restart.
     */
    private final static Logger log = LoggerFactory.getLogger(StimateConfigurationDataSourcesProvider.class);

    private static volatile boolean initialized = false;//признак инициализации данных

    /**
     * Результирующий список подключений к БД конфигурации: имя подключения - DataSource
     */
    private static final Map<Object, Object> targetDataSources = new HashMap<>();

    /**
     * Получить созданные подключения к БД смет. Инициализирует список подключений, если это не было сделано ранее.
     *
     * @return список подключений к БД конфигурации: имя подключения - DataSource. Если нет сохраненных подключений,
     * в которых содержатся настройки подключения к БД, пустой список.
     */
    public static Map<Object, Object> getDataSources() {
        // Double-checked initialisation. The volatile flag is set only after init() fills the map
        // inside the lock, so unsynchronised readers never see a half-built map. If init() throws,
        // the flag stays false and the next call retries.
        if (!initialized) {
            synchronized (targetDataSources) {
                if (!initialized) {
                    init();
                    initialized = true;
                }
            }
        }
        //передаем клиентам копию, чтобы не было вариантов изменения
        return new HashMap<>(targetDataSources);
    }

    /**
     * Only saved connections whose name ends in .drx (any case) and whose DRIVER NAME is PGDAC are
     * considered. A failure in one file is logged and skipped. A failure listing the connection
     * names propagates to the caller.
     */
    private static void init() {
        //получаем врапперы подключения, чтобы было проще извлекать данные

        DispatchGateway dispatchGateway = DispatchGatewayManager.getDispatchGateway();
        DispatchGatewayClient client = DispatchGatewayClientManager.createNew(dispatchGateway);

        ComSecurityGateway securityGateway = new ComSecurityGateway();
        securityGateway.setDispatchGateway(dispatchGateway);
        securityGateway.setClient(client);

        ComConnectionConfigGateway configGateway = new ComConnectionConfigGateway();
        configGateway.setDispatchGateway(dispatchGateway);
        configGateway.setClient(client);

        log.debug("Поиск подключений сметы, которые могут содержать поддерживаемые подключения к БД конфигурации...");
        try {

            //получаем список сохраненных подключений
            List<String> configs = securityGateway.getConnectionNames();
            for (String config : configs) {
                String name = config;
                log.debug("[{}]: Проверка подключения", name);
                // Any other name is skipped.
                if (!name.toLowerCase().endsWith(".drx")) {
                    log.debug("[{}]: Не поддерживаемый формат файла подключений. Подключение не будет использовано в конфигураторе", name);
                    continue;
                }
                try {
                    ConnectionDbParams params = configGateway.getConnectionDbParams(name).getConfigurationParams();
                    // Unsupported DBMS types are skipped.
                    if (!"PGDAC".equalsIgnoreCase(params.getValueByName("DRIVER NAME"))) {
                        log.debug("[{}]: Не поддерживаемый тип СУБД. Подключение не будет использовано в конфигураторе", name);
                        continue;
                    }

                    //создаем DataSource для этого подключения
                    DataSource dataSource = createDataSource(params, name);
                    if (dataSource != null) {
                        log.debug("[{}]: Добавление подключения в список поддерживаемых конфигуратором", name);
                        targetDataSources.put(name, dataSource);
                    }

                } catch (ConnectionConfigParseException | GatewayException e) {
                    log.warn("Ошибка при проверке файла подключений [" + config + "].", e);
                }
            }
        } finally {
            //закрываем клиента и сессию, они больше не нужны
            client.close();
            client.releaseSession();
        }
    }

    //получаем обязательный параметр настроек. Если он не задан, выводим ворнинг
    private static String getRequiredParam(ConnectionDbParams params, String paramName, String coneectionName) {
        String value = params.getValueByName(paramName);
        if (Strings.isNullOrEmpty(value)) {
            log.warn("В файл подключения [{}] не задан обязательный параметр [{}]", coneectionName, paramName);
        }
        return value;
    }

    //создаем DataSource для подключения. Возвращаем null при наличии ошибок.
    private static DataSource createDataSource(ConnectionDbParams params, String name) {
        //определяем параметры физического подключения к БД смет
        String db = getRequiredParam(params, "DATABASE", name);
        String host = getRequiredParam(params, "SERVER", name);
        String user = getRequiredParam(params, "USERNAME", name);

        // An empty string passes this null check and produces a malformed URL, which is then
        // rejected when the connection is checked.
        if (db == null || host == null || user == null) {
            log.warn("[{}]: Не все обязательные параметры заданы в файле подключения. Подключение не будет использовано в конфигураторе", name);
            return null;
        }

        // PORT and PASSWORD are optional. Without a port the driver's default port is used.
        String port = params.getValueByName("PORT");
        String pwd = params.getValueByName("PASSWORD");

        // A plain DriverManager probe runs first, so an unreachable database never creates a
        // Hikari pool.
        if (!checkConnection(db, host, user, port, pwd)) {
            return null;
        }

        log.debug("[{}]: Создание DataSource БД конфигурации для подключения", name);

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setDriverClassName("org.postgresql.Driver");
        //пул не должен падать при создании, если подключиться не удалось
        hikariConfig.setInitializationFailTimeout(-1);
        // With minimum idle 0 and a 10 s idle timeout, connections to each configuration DB are
        // dropped about 10 s after use.
        hikariConfig.setMinimumIdle(0);//не держим постоянных соединений с БД конфигурации
        hikariConfig.setIdleTimeout(TimeUnit.SECONDS.toMillis(10));
        StringBuilder url = new StringBuilder("jdbc:postgresql://" + host);
        if (!Strings.isNullOrEmpty(port)) {
            url.append(":" + port);
        }
        url.append("/" + db);
        hikariConfig.setJdbcUrl(url.toString());
        hikariConfig.setUsername(user);
        hikariConfig.setPassword(pwd);

        HikariDataSource dataSource = new HikariDataSource(hikariConfig);
        //проверим, есть ли доступ к БД конфигурации через созданный пул
        Connection con = null;
        boolean closePool = true;
        try {
            con = DataSourceUtils.getConnection(dataSource);
            // The pool is kept only if a probe connection was obtained. On failure closePool stays
            // true and finally closes the pool before null is returned.
            closePool = false; //соединение получено -> пул оставляем
        } catch (CannotGetJdbcConnectionException | HikariPool.PoolInitializationException e) {
            //к БД подключиться нельзя - логируем ошибку и не добавляем такое подключение
            //в список поддерживаемых конфигуратором
            log.warn("[{}]: Подключение к БД конфигурации не доступно для подключения. Сообщение об ошибке: {}. Подключение не будет использовано в конфигураторе", name, e.getMessage());

            return null;
        } finally {
            //освобождаем проверочное соединение
            DataSourceUtils.releaseConnection(con, null);
            // The probe connection is evicted so it is not reused as an idle pooled connection.
            if (con != null) {
                //убираем проверочное соединение из пула
                dataSource.evictConnection(con);
            }
            //если соединение получить не удалось, закрываем пул
            if (closePool) {
                dataSource.close();
            }
        }
        return dataSource;
    }

    //возвращает true при наличии доступного подключения
    private static boolean checkConnection(String db, String host, String user, String port, String pwd) {
        // A non-pooled DataSource opens a single physical connection, and releaseConnection below
        // closes it.
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName("org.postgresql.Driver");
        StringBuilder url = new StringBuilder("jdbc:postgresql://" + host);
        if (!Strings.isNullOrEmpty(port)) {
            url.append(":" + port);
        }
        url.append("/" + db);
        dataSource.setUrl(url.toString());
        dataSource.setUsername(user);
        dataSource.setPassword(pwd);

        Connection con = null;
        try {
            con = DataSourceUtils.getConnection(dataSource);
        } catch (CannotGetJdbcConnectionException e) {
            return false;
        } finally {
            DataSourceUtils.releaseConnection(con, null);
        }
        return true;
    }
}
