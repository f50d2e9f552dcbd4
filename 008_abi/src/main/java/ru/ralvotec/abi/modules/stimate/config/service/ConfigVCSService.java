/*
 * Declares operations that keep Program objects as files under a version-controlled directory. It
 * covers writing, removing and moving per-program files, committing or reverting them by program
 * id, diffing one program, and loading configuration from a RevisionDto. Most calls take a
 * VCSService.Context, but the name, id and file-reading helpers take only an id or a File. Write
 * and remove report their outcome with VCSService's FileStatus enum.
 */
package ru.ralvotec.abi.modules.stimate.config.service;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.modules.stimate.config.dto.RevisionDto;
import ru.ralvotec.abi.modules.stimate.config.dto.UpdateConfigResult;
import ru.ralvotec.abi.modules.stimate.config.service.VCSService.Context;
import ru.ralvotec.abi.modules.stimate.config.service.VCSService.FileStatus;

public interface ConfigVCSService {
    boolean checkEnabledVCS(Context context);

    void initialCommit(Context context);

    FileStatus writeProgramFile(Context context, Program program);

    FileStatus writeNewProgramFileAndGroupToFolders(Context context, Program program);

    FileStatus removeProgramFile(Context context, Integer programId);

    /**
     * Takes program ids plus a message and returns a list of ids, so callers should read the
     * result rather than assume every given id was committed.
     */
    List<Integer> commitPrograms(Context context, List<Integer> programIds, String commitMessage);

    void revertPrograms(Context context, List<Integer> programIds);

    UpdateConfigResult updateConfigurationFromRevision(Context context, RevisionDto revision);

    String getProgramDiff(Context context, Integer programId);

    File getProgramsRootDir(Context context);

    String getProgramsRootDirRelativePath();

    Integer getProgramId(File programFile);

    String getProgramFileRelativePath(Context context, Integer programId);

    Map<Integer, String> getProgramFilesRelativePaths(Context context, Collection<Integer> programIds);

    void moveFile(Context context, String oldRelativePath, String programFileRelativePath);

    String programFileName(Integer programId);

    /**
     * Declares IOException, so callers must handle a failed read of the program file.
     */
    Program readProgramFromFile(File programFile) throws IOException;
}
