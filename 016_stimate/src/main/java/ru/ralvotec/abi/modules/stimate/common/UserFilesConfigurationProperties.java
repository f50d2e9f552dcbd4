/*
 * Holds user-file storage settings bound from vfs.userfiles.* keys: a base path, a file lifetime
 * in milliseconds, and a cleanup schedule given as a cron expression plus a time zone. Each field
 * falls back to its initializer when its key is absent.
 */
package ru.ralvotec.abi.modules.stimate.common;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "vfs.userfiles", ignoreUnknownFields = true)
public class UserFilesConfigurationProperties {
    public final static String PREFIX = "vfs.userfiles";

    /**
     * Read as six fields (second, minute, hour, day of month, month, day of week), it fires at
     * 04:00:00 each Saturday in the configured zone.
     */
    public final static String DEFAULT_CRON = "0 0 4 ? * SAT";
    public final static String DEFAULT_ZONE = "Europe/Moscow";

    private String basePath = "userFiles";
    /**
     * The product is computed in int: 864,000,000 ms fits. Writing 25 or more days this way
     * exceeds 2,147,483,647 before widening to long, so larger values need a long literal.
     */
    private long lifeTimeMs = 10*24*3600*1000; // 10 дней
    private String cron = DEFAULT_CRON; // Задание на чистку
    private String zone = DEFAULT_ZONE;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public long getLifeTimeMs() {
        return lifeTimeMs;
    }

    public void setLifeTimeMs(long lifeTimeMs) {
        this.lifeTimeMs = lifeTimeMs;
    }


    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }
}
