/*
 * Contract for reading the last update status and triggering a fresh update check.
 */
package ru.ralvotec.workspace.updater.services;

import ru.ralvotec.workspace.updater.model.UpdaterStatus;

public interface UpdaterService {
	UpdaterStatus getStatus();
	void checkUpdates();
}
