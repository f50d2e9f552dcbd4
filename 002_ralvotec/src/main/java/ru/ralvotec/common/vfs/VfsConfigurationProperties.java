package ru.ralvotec.common.vfs;

import java.io.File;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the virtual file system ("vfs.*").
 */
@Component
@ConfigurationProperties(prefix = "vfs")
public class VfsConfigurationProperties {

    /**
     * Directory of the file system storage; by default "workspace-vfs" in the temp directory.
     */
    private String fsRoot = System.getProperty("java.io.tmpdir") + File.separator + "workspace-vfs";

    public String getFsRoot() {
        return fsRoot;
    }

    public void setFsRoot(String fsRoot) {
        this.fsRoot = fsRoot;
    }
}
