package ru.ralvotec.abi.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build information of the application: Maven group, name and version and the build time (UTC,
 * "yyyyMMddHHmmss", so later builds compare greater). Read from "/buildinfo.properties"
 * (keys group, name, version, timestamp.utc), which is also deployed to Maven as the
 * ":properties:buildinfo" artifact.
 */
public class BuildInfo {

    private static final String RESOURCE = "/buildinfo.properties";

    private final String group;
    private final String name;
    private final String version;
    private final String timestampUtc;

    public BuildInfo(Properties properties) {
        group = properties.getProperty("group");
        name = properties.getProperty("name");
        version = properties.getProperty("version");
        timestampUtc = properties.getProperty("timestamp.utc");
    }

    /**
     * Build information of the running application, or null when the class path has no
     * "/buildinfo.properties".
     */
    public static BuildInfo get() {
        try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(in);
            return new BuildInfo(properties);
        } catch (IOException e) {
            throw new IllegalStateException("Error reading " + RESOURCE, e);
        }
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getTimestampUtc() {
        return timestampUtc;
    }

    /**
     * "name-version-timestamp", e.g. "abi-1.0.0-SNAPSHOT-20261214094619"; usable as a file name.
     */
    public String asString() {
        return name + "-" + version + "-" + timestampUtc;
    }
}
