package ru.ralvotec.abi.modules.security.config;

import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;

/**
 * Содержит управляющий компонент для аутентификации
 */
public interface AuthenticationManagerConfigurer {
    /**
     * Настраивает аутентификацию
     * @param auth менеджер аутентификации
     */
    void configure(AuthenticationManagerBuilder auth);
}
