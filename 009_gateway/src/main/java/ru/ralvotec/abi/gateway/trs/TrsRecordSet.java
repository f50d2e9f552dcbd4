/*
 * Holds a data set's column descriptors and records in its own lists. Setters replace the contents
 * by copying the given list, getters return read-only views, and records change only through the
 * add and remove methods.
 */
package ru.ralvotec.abi.gateway.trs;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Представляет собой обьект набора данных для хранения в файлах .trs
 * (аналог TrsRecordSet в .pas(delphi))
 * 
 */
public class TrsRecordSet implements Serializable {
	private static final long serialVersionUID = 1L;

	// Метаданные
	private List<TrsColumn> columns = new ArrayList<>();

	// Записи
	private List<TrsRecord> records = new ArrayList<>();

	@Nonnull
	public List<TrsColumn> getColumns() {
		// The view is read-only but reflects later changes made through this object.
		return Collections.unmodifiableList(columns);
	}

	public void setColumns(@Nonnull  List<TrsColumn> paramColumns) {
		Preconditions.checkNotNull(paramColumns);
		columns.clear();
		columns.addAll(paramColumns);
	}

	@Nonnull
	public List<TrsRecord> getRecords() {
		return Collections.unmodifiableList(records);
	}

	public void setRecords(@Nonnull List<TrsRecord> paramRecords) {
		Preconditions.checkNotNull(paramRecords);
		records.clear();
		records.addAll(paramRecords);
	}

	public void addRecord(@Nonnull TrsRecord record) {
		Preconditions.checkNotNull(record);		
		records.add(record);
	}
	
	public boolean removeRecord(@Nonnull TrsRecord record) {
		// Removes only the first record equal to the argument and reports whether one was found.
		return records.remove(record);
	}

	public void removeRecords(@Nonnull List<TrsRecord> forRemove) {
		// Removes every record equal to any element of forRemove.
		records.removeAll(forRemove);
	}

}
