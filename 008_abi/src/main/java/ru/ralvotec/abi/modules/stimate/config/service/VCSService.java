/*
 * Declares file-level version-control operations under a root directory resolved per Context. They
 * cover writing, removing and moving files by relative path, committing or reverting sets of
 * paths, diffing, listing head revisions, switching to one of them and pulling updates. Every
 * method takes a Context carrying a user name and a StimateConfigKey. FileStatus lists the
 * per-file states that the write, remove and status calls return.
 */
package ru.ralvotec.abi.modules.stimate.config.service;

import java.io.File;
import java.util.List;

import ru.ralvotec.abi.modules.stimate.config.dto.RepositoryState;
import ru.ralvotec.abi.modules.stimate.config.dto.RevisionDto;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;

public interface VCSService {

    RepositoryState getRepositoryState(Context context);

    RepositoryState initRepository(Context context, String remoteRepositoryUrl);

    FileStatus writeFile(Context context, String relativePath, String text);

    FileStatus removeFile(Context context, String path);

    File getRootDir(Context context);

    File getFile(Context context, String relativePath);

    /**
     * Paths arrive as a String array of relative paths, unlike ConfigVCSService, which works with
     * lists of program ids.
     */
    void commit(Context context, String[] relativePaths, String commitMessage);

    void revert(Context context, String[] relativePaths);

    List<RevisionDto> getHeadRevisions(Context context);

    void switchToBranch(Context context, RevisionDto revision);

    void pullAndUpdate(Context context);

    String getFileDiff(Context context, String relativePath);

    void moveFile(Context context, String oldRelativePath, String newRelativePath);

    List<String> getRemovedFiles(Context context);

    FileStatus getFileStatus(Context context, String relativePath);

    boolean checkEnabled(Context context);

    enum FileStatus {
        MODIFIED, ADDED, REMOVED, CLEAN, MISSING, UNKNOWN, IGNORED
    }

    /**
     * Immutable, set once in the constructor. The constructor takes the user name first and the
     * config key second, and getConfig returns that key.
     */
    class Context {

        private final StimateConfigKey configKey;
        private final String userName;

        public Context(String userName, StimateConfigKey config) {
            this.userName = userName;
            this.configKey = config;
        }

        public String getUserName() {
            return userName;
        }

        public StimateConfigKey getConfig() {
            return configKey;
        }
    }


}
