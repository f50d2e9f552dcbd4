/*
 * Immutable result of an update check, which Jackson builds from JSON through the annotated
 * constructor with one property per field. It holds the current and newest versions, plus separate
 * flags for an update of the current build and an upgrade to a new version. Each of those has its
 * own build description and download URL. All fields are final and set once. Equality and hashing
 * ignore the message.
 */
package ru.ralvotec.workspace.updater.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class UpdaterStatus
{
    /**
     * Free text carried along with the status; it takes no part in equals or hashCode.
     */
    private final String message;
    private final String currentVersion;
    private final String newestVersion;
    private final boolean updateExist;
    private final String updateBuildInfo;
    private final boolean upgradeExist;
    private final String upgradeBuildInfo;
    private final String updateDownloadUrl;
    private final String upgradeDownloadUrl;

    /**
     * Each parameter maps to the JSON property of the same name. Under Jackson's defaults, a
     * missing boolean becomes false and a missing string becomes null.
     */
    @JsonCreator
    public UpdaterStatus(
            @JsonProperty("message") String message,
            @JsonProperty("currentVersion") String currentVersion,
            @JsonProperty("newestVersion") String newestVersion,
            @JsonProperty("updateExist") boolean updateExist,
            @JsonProperty("updateBuildInfo") String updateBuildInfo,
            @JsonProperty("upgradeExist") boolean upgradeExist,
            @JsonProperty("upgradeBuildInfo") String upgradeBuildInfo,
            @JsonProperty("updateDownloadUrl") String updateDownloadUrl,
            @JsonProperty("upgradeDownloadUrl") String upgradeDownloadUrl)
    {
        this.message = message;
        this.currentVersion = currentVersion;
        this.newestVersion = newestVersion;
        this.updateExist = updateExist;
        this.updateBuildInfo = updateBuildInfo;
        this.upgradeExist = upgradeExist;
        this.upgradeBuildInfo = upgradeBuildInfo;
        this.updateDownloadUrl = updateDownloadUrl;
        this.upgradeDownloadUrl = upgradeDownloadUrl;
    }

    /**
     * Every string is null and both flags are false, so the client toolbar check returns without
     * adding a button.
     */
    public static UpdaterStatus createNoUpdates()
    {
        return new UpdaterStatus(null, null, null, false, null, false, null, null, null);
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isUpdateExist()
    {
        return updateExist;
    }

    public String getCurrentVersion()
    {
        return currentVersion;
    }

    public String getNewestVersion()
    {
        return newestVersion;
    }

    public boolean isUpgradeExist()
    {
        return upgradeExist;
    }

    public String getUpdateBuildInfo()
    {
        return updateBuildInfo;
    }

    public String getUpgradeBuildInfo()
    {
        return upgradeBuildInfo;
    }

    public String getUpdateDownloadUrl()
    {
        return updateDownloadUrl;
    }

    public String getUpgradeDownloadUrl()
    {
        return upgradeDownloadUrl;
    }

    /**
     * Uses the same eight fields as equals, with the message excluded, so equal objects always get
     * equal hash codes.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(currentVersion, newestVersion, updateExist, updateBuildInfo, upgradeBuildInfo, upgradeExist, updateDownloadUrl, upgradeDownloadUrl);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof UpdaterStatus))
            return false;
        UpdaterStatus other = (UpdaterStatus) obj;

        // Booleans are boxed for Objects.equal, and the comparison stops at the first differing
        // field. Two statuses that differ only in message are equal.
        return Objects.equal(currentVersion, other.currentVersion)
                && Objects.equal(newestVersion, other.newestVersion)
                && Objects.equal(updateExist, other.updateExist)
                && Objects.equal(updateBuildInfo, other.updateBuildInfo)
                && Objects.equal(upgradeBuildInfo, other.upgradeBuildInfo)
                && Objects.equal(upgradeExist, other.upgradeExist)
                && Objects.equal(updateDownloadUrl, other.updateDownloadUrl)
                && Objects.equal(upgradeDownloadUrl, other.upgradeDownloadUrl);
    }
}
