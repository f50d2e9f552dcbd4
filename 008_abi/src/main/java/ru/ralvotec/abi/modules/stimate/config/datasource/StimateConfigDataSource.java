package ru.ralvotec.abi.modules.stimate.config.datasource;

import java.util.Map;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;

/**
 * DataSource для работы с данными в текущей БД конфигурации сметных приложений. Используется
 * для того, чтобы выбирать текущее подключение вне зависимости от класса сущности, с которой происходит работа
 * в конкретный момент времени.
 */
public class StimateConfigDataSource extends AbstractRoutingDataSource {

    private final ServerSecurityService securityService;
    private StimateSecurityService stimateSecurityService;

    /**
     * The security services are used at lookup time, so they must be usable on every connection
     * request.
     */
    public StimateConfigDataSource(ServerSecurityService securityService, StimateSecurityService stimateSecurityService) {
        this.securityService = securityService;
        this.stimateSecurityService = stimateSecurityService;
    }

    @Override
    public void afterPropertiesSet() {
        // The lookup keys are the saved connection names, the same strings as the user context's
        // config name. The first entry becomes the default, and because this is a HashMap, which
        // one comes first is not predictable. With no connections the default is null.
        Map<Object, Object> dataSources = StimateConfigurationDataSourcesProvider.getDataSources();
        setTargetDataSources(dataSources);
        setDefaultTargetDataSource(dataSources.isEmpty() ? null : dataSources.values().iterator().next());
        super.afterPropertiesSet();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // A null key makes the router fall back to the default target data source. An
        // unauthenticated call therefore goes to whichever connection was picked as default.
        if (!this.securityService.isAuthenticated()) {
            //без авторизации подключение к БД конфигурации не выбирается
            return null;
        }
        //иначе - пользуемся текущим подключением для работы с конфигурацией
        return this.stimateSecurityService.getUserContext().getConfigName();
    }
}
