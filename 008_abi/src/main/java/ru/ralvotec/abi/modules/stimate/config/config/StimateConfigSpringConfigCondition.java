package ru.ralvotec.abi.modules.stimate.config.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

import ru.ralvotec.abi.modules.stimate.config.datasource.StimateConfigurationDataSourcesProvider;

/**
 * Условие для создания компонентов, связанных с конфигурацией подключений к БД.
 * Требует, чтобы было найдено хотя бы одно подключение к БД конфигурации.
 *
 */
public class StimateConfigSpringConfigCondition implements Condition {

    /**
     * Skips configuration beans under the test.repository profile. Otherwise it forces the static
     * provider to initialise, which connects to every saved .drx connection during context
     * startup. The result therefore reflects database reachability at that moment.
     */
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        if (context.getEnvironment().acceptsProfiles("test.repository")) {
            /* при профиле test.repository компоненты конфигурации смет не создаются */
            return false;
        }
        return !StimateConfigurationDataSourcesProvider.getDataSources().isEmpty();
    }
}
