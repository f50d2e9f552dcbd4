package ru.ralvotec.abi.modules.stimate.programs.dto;

import java.util.Date;

/**
 * A program or a folder of the program manager tree. The id is generated per response; a program
 * is identified by programId, a folder by its name (oldDirName is the name before renaming).
 */
public class ProgramTreeItem {
    /**
     * Состояние файла программы в рабочей копии hg; UNCHANGED - репозиторий не менялся,
     * UNCHANGED_REMOVED - программа удалена, файла в репозитории не было.
     */
    public enum Status {
        ADDED, CLEAN, IGNORED, MISSING, MODIFIED, REMOVED, UNKNOWN, UNCHANGED, UNCHANGED_REMOVED
    }
    private String id;
    private Integer programId;
    private String name;
    private boolean directory;
    private String oldDirName;
    private Status status;
    private ProgramInfoDto programInfo;
    private boolean locked;
    private String lockUser;
    private Date lockDate;
    private Date unlockDate;
    private String note;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getProgramId() {
        return programId;
    }

    public void setProgramId(Integer programId) {
        this.programId = programId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getOldDirName() {
        return oldDirName;
    }

    public void setOldDirName(String oldDirName) {
        this.oldDirName = oldDirName;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public ProgramInfoDto getProgramInfo() {
        return programInfo;
    }

    public void setProgramInfo(ProgramInfoDto programInfo) {
        this.programInfo = programInfo;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getLockUser() {
        return lockUser;
    }

    public void setLockUser(String lockUser) {
        this.lockUser = lockUser;
    }

    public Date getLockDate() {
        return lockDate;
    }

    public void setLockDate(Date lockDate) {
        this.lockDate = lockDate;
    }

    public Date getUnlockDate() {
        return unlockDate;
    }

    public void setUnlockDate(Date unlockDate) {
        this.unlockDate = unlockDate;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
