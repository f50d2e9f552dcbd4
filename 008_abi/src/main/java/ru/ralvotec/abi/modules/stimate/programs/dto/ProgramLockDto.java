/*
 * Answer of the checkLock endpoint: a program id, whether that program is locked, and a lock-user
 * string.
 */
package ru.ralvotec.abi.modules.stimate.programs.dto;

@SuppressWarnings("javadoc")
public class ProgramLockDto
{
    private Integer programId;
    private boolean isLocked;
    private String lockUser;

    public Integer getProgramId()
    {
        return programId;
    }

    public void setProgramId(final Integer programId)
    {
        this.programId = programId;
    }

    /**
     * Named isLocked with the setter setLocked, so bean conventions expose this as a property
     * called "locked", not "isLocked".
     */
    public boolean isLocked()
    {
        return isLocked;
    }

    public void setLocked(final boolean isLocked)
    {
        this.isLocked = isLocked;
    }

    public String getLockUser()
    {
        return lockUser;
    }

    public void setLockUser(final String lockUser)
    {
        this.lockUser = lockUser;
    }
}
