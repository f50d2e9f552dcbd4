/*
 * Spring configuration that registers the permission voter as a bean, so the security setup can
 * get it from the application context.
 */
package ru.ralvotec.abi.modules.stimate.spring.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.ralvotec.abi.modules.stimate.security.gwt.client.services.impl.StimatePermissionVoter;

/**
 * Бины для взаимодействия Стимата и Spring Security
 *
 */
@Configuration
public class StimateSpringConfig {

    @Bean
    public StimatePermissionVoter stimatePermissionVoter() {
        return new StimatePermissionVoter();
    }

}
