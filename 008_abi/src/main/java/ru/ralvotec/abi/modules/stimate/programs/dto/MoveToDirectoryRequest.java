/*
 * Request body for the move endpoint of ProgramsRest. It carries the programs and directories to
 * move and the path of the directory they go into.
 */
package ru.ralvotec.abi.modules.stimate.programs.dto;

import java.util.List;
import java.util.Map;

@SuppressWarnings("javadoc")
public class MoveToDirectoryRequest
{
    private List<ProgramTreeItem> sourcePrograms;
    /**
     * Directories to move, keyed by a String, alongside the individual programs in sourcePrograms.
     */
    private Map<String, ProgramTreeItem> sourceDirsPaths;
    /**
     * Path of the destination directory that every source item is moved into.
     */
    private String targetPath;

    public List<ProgramTreeItem> getSourcePrograms()
    {
        return sourcePrograms;
    }

    public void setSourcePrograms(final List<ProgramTreeItem> sourcePrograms)
    {
        this.sourcePrograms = sourcePrograms;
    }

    public Map<String, ProgramTreeItem> getSourceDirsPaths()
    {
        return sourceDirsPaths;
    }

    public void setSourceDirsPaths(final Map<String, ProgramTreeItem> sourceDirsPaths)
    {
        this.sourceDirsPaths = sourceDirsPaths;
    }

    public String getTargetPath()
    {
        return targetPath;
    }

    public void setTargetPath(final String targetPath)
    {
        this.targetPath = targetPath;
    }
}
