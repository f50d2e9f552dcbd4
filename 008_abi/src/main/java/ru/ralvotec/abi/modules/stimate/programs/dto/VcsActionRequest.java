/*
 * Request body shared by the commit and revert endpoints. It carries the tree items to act on, a
 * flag about unblocking them after commit, and a comment.
 */
package ru.ralvotec.abi.modules.stimate.programs.dto;

import java.util.List;

@SuppressWarnings("javadoc")
public class VcsActionRequest
{
    private List<ProgramTreeItem> programs;
    private boolean unblockAfterCommit;
    private String comment;

    public VcsActionRequest()
    {
    }

    /**
     * Sets all three fields at once. The no-arg constructor instead leaves programs and comment
     * null and unblockAfterCommit false.
     */
    public VcsActionRequest(final List<ProgramTreeItem> programs, final boolean unblockAfterCommit, final String comment)
    {
        this.programs = programs;
        this.unblockAfterCommit = unblockAfterCommit;
        this.comment = comment;
    }

    public List<ProgramTreeItem> getPrograms()
    {
        return this.programs;
    }

    public void setPrograms(final List<ProgramTreeItem> programs)
    {
        this.programs = programs;
    }

    public boolean isUnblockAfterCommit()
    {
        return this.unblockAfterCommit;
    }

    public void setUnblockAfterCommit(final boolean unblockAfterCommit)
    {
        this.unblockAfterCommit = unblockAfterCommit;
    }

    public String getComment()
    {
        return this.comment;
    }

    public void setComment(final String comment)
    {
        this.comment = comment;
    }
}
