/*
 * Holds the result of the latest update check and serves it to status readers. The constructor
 * creates a WorkspaceAppUpdater only when build info exists. If updates are enabled, checkUpdates
 * asks that updater for a newer release (an upgrade) and, for snapshot builds, for a rebuilt
 * snapshot of the same version (an update). It then stores the combined result.
 */
package ru.ralvotec.workspace.updater.services;

import org.eclipse.aether.version.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.util.BuildInfo;
import ru.ralvotec.workspace.updater.WorkspaceAppUpdater;
import ru.ralvotec.workspace.updater.WorkspaceUpdaterConfigurationProperties;
import ru.ralvotec.workspace.updater.model.UpdaterStatus;

@Service
class UpdaterServiceImpl implements UpdaterService {
	private final static Logger log = LoggerFactory.getLogger(UpdaterServiceImpl.class);
	private final WorkspaceAppUpdater updater;
	private final WorkspaceUpdaterConfigurationProperties properties;
	/**
	 * Volatile so that a status written by checkUpdates is seen by getStatus on other threads; it
	 * starts as a no-updates status.
	 */
	private volatile UpdaterStatus status = UpdaterStatus.createNoUpdates();
	
	@Autowired
	UpdaterServiceImpl(WorkspaceUpdaterConfigurationProperties properties) {
		this.properties = properties;

		// Without build info there is nothing to compare against, so updates stay disabled
		BuildInfo buildInfo = BuildInfo.get();
		if (buildInfo != null) {
			updater = new WorkspaceAppUpdater(properties, buildInfo);
		} else {
			updater = null;
		}
	}

	@Override
	public UpdaterStatus getStatus() {
		return status;
	}

	@Override
	public void checkUpdates() {
		if (properties.isEnabled() && updater != null) {
			log.debug("Checking for updates...");
			String currentVersion = updater.getCurrentVersion().toString();
			String newestVersion = currentVersion;
			boolean updateExist = false;
			String message = null;
			String upgradeBuildInfo = null;
			String upgradeDownloadUrl = null;
			String updateBuildInfo = null;
			String updateDownloadUrl = null;
			
			Version newVersion = updater.getAutoupdateVersion();
			log.debug("Autoupdate Vesion [{}]", newVersion);
			// An upgrade is a different version to move to; when none is found, newestVersion
			// stays equal to the current version.
			boolean upgradeExist = newVersion != null;
			if (upgradeExist) {
				newestVersion = newVersion.toString();
				upgradeBuildInfo = updater.getBuildInfo(newVersion.toString());
				upgradeDownloadUrl = updater.getApplicationDownloadUrl(newestVersion.toString());
			}

			// An update is a newer build of the current snapshot version, so its build info and
			// download URL are looked up with currentVersion.
			if (updater.isSnapshot()) {
				if (updater.hasUpdatedSnapshot()) {
					updateExist = true;
					updateBuildInfo = updater.getBuildInfo(currentVersion);
					updateDownloadUrl = updater.getApplicationDownloadUrl(currentVersion);
				}
			}

			UpdaterStatus newStatus = new UpdaterStatus(message, currentVersion, newestVersion, updateExist, updateBuildInfo, upgradeExist,
					upgradeBuildInfo, updateDownloadUrl, upgradeDownloadUrl);
			// The field is replaced only when the contents differ, so repeated checks with the
			// same result keep the same instance.
			if (!newStatus.equals(status)) {
				status = newStatus;
			}
		}
	}
}
