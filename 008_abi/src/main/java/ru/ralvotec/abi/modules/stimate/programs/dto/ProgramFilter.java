/*
 * Filter sent as the request body of the filteredTree endpoint. It holds a name to match and two
 * flags that narrow the result to locked programs.
 */
package ru.ralvotec.abi.modules.stimate.programs.dto;

@SuppressWarnings("javadoc")
public class ProgramFilter
{
    private String name;
    private boolean showOnlyLocked;
    /**
     * Separate from showOnlyLocked and only settable through its setter; the two-argument
     * constructor leaves it false.
     */
    private boolean showOnlyOwnerLocked;

    public ProgramFilter()
    {
    }

    /**
     * Sets name and showOnlyLocked only. The no-arg constructor leaves name null and both flags
     * false.
     */
    public ProgramFilter(final String name, final boolean showOnlyLocked)
    {
        this.name = name;
        this.showOnlyLocked = showOnlyLocked;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public boolean isShowOnlyLocked()
    {
        return this.showOnlyLocked;
    }

    public void setShowOnlyLocked(final boolean showOnlyLocked)
    {
        this.showOnlyLocked = showOnlyLocked;
    }

    public void setShowOnlyOwnerLocked(final boolean showOnlyOwnerLocked)
    {
        this.showOnlyOwnerLocked = showOnlyOwnerLocked;
    }

    public boolean isShowOnlyOwnerLocked()
    {
        return showOnlyOwnerLocked;
    }
}
