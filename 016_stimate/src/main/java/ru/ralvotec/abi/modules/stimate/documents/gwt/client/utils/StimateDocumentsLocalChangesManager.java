package ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils;

import java.util.HashSet;
import java.util.Set;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;

/**
 * Хранит подвязанные к текущему состоянию гридов изменения
 */
public final class StimateDocumentsLocalChangesManager {
	private static final Set<RecordSetControl> changedDocuments = new HashSet<>();
	private static boolean hasPending = false;

	public static boolean hasUnsavedChanges() {
		// Unsaved state covers both registered grids and the separate pending flag, which clear()
		// does not reset.
		return changedDocuments.size() > 0 || hasPending;
	}

	/**
	 * Null is ignored, and a control already in the set is stored only once.
	 */
	public static void registerDocument(RecordSetControl recordSetControl) {
		if (recordSetControl != null) {
			changedDocuments.add(recordSetControl);
		}
	}

	/**
	 * сохранить - инвокаем "сохранить" на всех зарегистрированных документах
	 */
	public static void commitDocumentsChanges() {
		// Each control commits its own pendings; the set is emptied afterwards, so a control must
		// register again after its next edit.
		changedDocuments.forEach(RecordSetControl::commitPendings);
		clear();
	}

	/**
	 * отменить изменения на всех зарегистрированных документах
	 */
	public static void cancelDocumentsChanges() {
		changedDocuments.forEach(RecordSetControl::cancelPendings);
		clear();
	}

	/**
	 * очистка списка документов без сохранения и отмены изменений
	 */
	public static void clear() {
		changedDocuments.clear();
	}

	public static void setHasPending(boolean hasPending) {
		StimateDocumentsLocalChangesManager.hasPending = hasPending;
	}
}
