/*
 * Result of the move endpoint. It splits the requested tree items into those that were moved and
 * those that were not, so the caller can report partial success.
 */
package ru.ralvotec.abi.modules.stimate.programs.dto;

import java.util.List;

@SuppressWarnings("javadoc")
public class MoveToDirectoryResponse
{
    private List<ProgramTreeItem> movedItems;
    private List<ProgramTreeItem> notMovedItems;

    public List<ProgramTreeItem> getMovedItems()
    {
        return this.movedItems;
    }

    public void setMovedItems(final List<ProgramTreeItem> movedPrograms)
    {
        this.movedItems = movedPrograms;
    }

    public List<ProgramTreeItem> getNotMovedItems()
    {
        return this.notMovedItems;
    }

    public void setNotMovedItems(final List<ProgramTreeItem> notMovedPrograms)
    {
        this.notMovedItems = notMovedPrograms;
    }
}
