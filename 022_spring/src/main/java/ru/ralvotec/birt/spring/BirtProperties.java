/*
 * Holds the report settings bound from properties under workspace.reports.birt; the configuration,
 * the controller and the path callback read its values.
 */
package ru.ralvotec.birt.spring;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = BirtProperties.PREFIX, ignoreUnknownFields = true)
public class BirtProperties {
    public static final String PREFIX = "workspace.reports.birt";

    /**
     * Location prefixes: file: and classpath: go to Spring resource loading, and servlet: marks a
     * path inside the web application.
     */
    public static final String REPORT_FOLDER_FILE_PREFIX = "file:";
    public static final String REPORT_FOLDER_SERVLET_PREFIX = "servlet:";
    public static final String REPORT_FOLDER_CLASSPATH_PREFIX = "classpath:";

    /**
     * Full property keys, for code that reads settings directly rather than through this bean.
     */
    public static final String BASE_PATH = PREFIX + ".base-path";
    public static final String ANONYMOUS_ACCESS_ALLOWED = PREFIX + ".anonymous-access-allowed";
    public static final String REPORTS_DIRECTORY = PREFIX + ".reports-directory";

    /**
     * Matches the controller mapping's fallback of /birt.
     */
    private String basePath = "/birt";

    /**
     * False by default, so the base path gets no anonymous permit.
     */
    private boolean anonymousAccessAllowed;

    /**
     * Defaults to the web application's reports folder.
     */
    private String reportsDirectory = REPORT_FOLDER_SERVLET_PREFIX + "reports";

    /**
     * Relative, so it resolves against the process working directory; generated images go in its
     * images subfolder.
     */
    private String workingDir = "birt";

    /**
     * Stays null unless configured.
     */
    private Map<String, String> defaultEmitters;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public boolean isAnonymousAccessAllowed() {
        return anonymousAccessAllowed;
    }

    public void setAnonymousAccessAllowed(boolean anonymousAccessAllowed) {
        this.anonymousAccessAllowed = anonymousAccessAllowed;
    }

    public String getReportsDirectory() {
        return reportsDirectory;
    }

    public void setReportsDirectory(String reportsDirectory) {
        this.reportsDirectory = reportsDirectory;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public Map<String, String> getDefaultEmitters() {
        return defaultEmitters;
    }

    public void setDefaultEmitters(Map<String, String> defaultEmitters) {
        this.defaultEmitters = defaultEmitters;
    }
}
