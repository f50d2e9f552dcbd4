package ru.ralvotec.abi.modules.security.config;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * Настройка компонента безопасности Http
 */
public interface HttpSecurityConfigurer {
    /**
     * Настраивает эндпоинт
     * @param http эндпоинт http
     */
    void configure(HttpSecurity http);
}
