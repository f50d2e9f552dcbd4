package ru.ralvotec.abi.data.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Liquibase settings ("liquibase.*"): whether the changelogs run, whether the schema is dropped
 * first, and the contexts to run.
 */
@ConfigurationProperties(prefix = "liquibase")
public class LiquibaseProperties {

    private boolean enabled = true;
    private boolean dropFirst;
    private String contexts;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDropFirst() {
        return dropFirst;
    }

    public void setDropFirst(boolean dropFirst) {
        this.dropFirst = dropFirst;
    }

    public String getContexts() {
        return contexts;
    }

    public void setContexts(String contexts) {
        this.contexts = contexts;
    }
}
