package ru.ralvotec.abi.modules.security.config;

import org.springframework.core.Ordered;

/**
 * Поставщик доменов для политики Content-Security
 */
public interface ContentSecurityPolicyProvider extends Ordered {
    /**
     * Поставляет часть политики Content-Security
     *
     * @return часть политики
     */
    String getPolicy();
}
