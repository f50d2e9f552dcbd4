/*
 * Copies the selected records of a record set control to the system clipboard as tagged JSON and
 * turns pasted clipboard text back into new records of the same table. On copy, the selected
 * records are serialized with their status fields blanked. On paste, the text is parsed and the
 * attribute list is narrowed to the table's fields minus the excluded ones. Each pasted row then
 * becomes a batch task that creates a record next to the active one, fills it and saves it. The
 * copy and paste flags are pushed in from outside through the setters, and only the copy flag is
 * checked here.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import static java.util.Arrays.asList;

import com.google.gwt.user.client.rpc.AsyncCallback;

import elemental2.core.Global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;
import jsinterop.base.Js;

import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest;
import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncResult;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommandContext;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.js.Browser;
import ru.ralvotec.common.shared.util.Lists;

class RecordSetControlClipboardSupport {
	/**
	 * Native plain-object shape of the clipboard payload. The type tag separates this code's data
	 * from other clipboard text, and the attributes array gives the column order that each
	 * record's values follow.
	 */
	@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
	private static class ClipboardRecords {
		@JsOverlay
		public final static String TYPE = "stimate-records";
		
		String type;
		String[] attributes;
		RecordData[] records;
	}
	
	@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
	private static class RecordData {
		/**
		 * Holds one copied record; values are positional, with values[i] belonging to
		 * attributes[i] of the payload.
		 */
		String title; // just for displaying on data clipboard preview
		RecordValueData[] values;
	}
	
	@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
	private static class RecordValueData {
		String id, text;
	}

	/**
	 * Status fields are blanked in each record while it is serialized, so their values never reach
	 * the clipboard.
	 */
	private final static List<String> STATUS_FIELDS = asList("DSignStatus", "OpravDocs", "ArchiveDocs", "Attachments");

	/**
	 * Starting set of notCopyingFields; none of these fields are written into pasted records,
	 * whatever the clipboard holds.
	 */
	private final static List<String> DEFAULT_NOT_COPYING_FIELDS = asList("ID", "ParentID", "Status", "UsedDate", "IntNum", "CreateTime", "UpdateTime", "CreateUser", "UpdateUser",
			"Doc$Title", "DocCfgID");

	private final RecordSetControl recordSetControl;
	private boolean
		copyRecordsEnabled,
		pasteRecordsEnabled;

	private final Set<String> notCopyingFields = new HashSet<>(DEFAULT_NOT_COPYING_FIELDS);

	RecordSetControlClipboardSupport(final RecordSetControl recordSetControl) {
		this.recordSetControl = recordSetControl;
	}

	public void pasteRecords() {
		// Pasting is driven by the Ctrl+V handler that calls paste(text); this only shows the hint
		// and passes focusView as the callback so focus goes back to the view.
		Application.getWorkspace().info("Информация", "Для вставки используйте горячие клавиши Ctrl+V", recordSetControl::focusView);
	}

	public void copyToClipboard(final ActionCommandContext ctx) {
		if (isCopyRecordsEnabled()) {
			// Copying is skipped while a cell is being edited.
			if (recordSetControl.getView().isEditing()) {
				return;
			}

			final List<Record> records = recordSetControl.getContext().getSelectedRecords();
			if (records.isEmpty()) {
				return;
			}

			final String recordsJson = recordsToJson(records);

			Browser.copyToClipboard(recordsJson);
			recordSetControl.showHintAndRestoreViewFocus("Записи скопированы в буфер обмена");
			// For a hotkey, the event is stopped and its default action is prevented so nothing
			// else handles the keystroke after the records are copied.
			if (ctx.isHotkey()) {
				ctx.getHotkeyEvent().stopPropagation();
				ctx.getHotkeyEvent().preventDefault();
			}
		} else {
			recordSetControl.showHintAndRestoreViewFocus("Копирование записей запрещено");
		}
	}

	public void paste(final String text) {
		try {
			// Any text that is not valid JSON makes parse throw, and the catch below shows the
			// same hint as a wrong type tag.
			ClipboardRecords records = Js.cast(Global.JSON.parse(text));
			if (records.type == ClipboardRecords.TYPE) {
				pasteRecords(records);
			} else {
				recordSetControl.showHintAndRestoreViewFocus("Содержимое буфера обмена не содержит записей для вставки");
			}
		} catch (final Exception e) {
			recordSetControl.showHintAndRestoreViewFocus("Содержимое буфера обмена не содержит записей для вставки");
		}
	}

	public boolean isCopyRecordsEnabled() {
		return copyRecordsEnabled;
	}

	public void setCopyRecordsEnabled(final boolean copyRecordsEnabled) {
		this.copyRecordsEnabled = copyRecordsEnabled;
	}

	public boolean isPasteRecordsEnabled() {
		return pasteRecordsEnabled;
	}

	public void setPasteRecordsEnabled(final boolean pasteRecordsEnabled) {
		this.pasteRecordsEnabled = pasteRecordsEnabled;
	}

	/**
	 * Adds to the shared exclusion set for the life of this object; repeated names are harmless
	 * because it is a set.
	 */
	public void excludeAttribytesOnPaste(final String... attributes) {
		notCopyingFields.addAll(asList(attributes));
	}

	private void pasteRecords(final ClipboardRecords records) {
		// 1. Определяем, какие поля из обнаруженных в буфере обмена разрешены к вставке, в каком порядке и как они соотносятся с полями интерфейса
		final RecordSetContext<?> context = recordSetControl.getContext();
		final List<String> fields = asList(context.getTableMetadata().getFields());
		final List<String> pastedFields = asList(records.attributes);
		final Map<String, Integer> pastedFieldsIndexes = new LinkedHashMap<>();
		for (int i = 0; i < pastedFields.size(); i++) {
			final String pastedField = pastedFields.get(i);
			// Keeps a clipboard column only if the table has it and it is not excluded. The map
			// stores each column's position in the clipboard data. Example: with attributes [ID,
			// Name, Sum] and table fields Name and Sum, ID is excluded and the map becomes
			// {Name=1, Sum=2}.
			if (fields.contains(pastedField) && !notCopyingFields.contains(pastedField)) {
				pastedFieldsIndexes.put(pastedField, i);
			}
		}

		// 2. Распаковываем json в коллекции типа RecordSet
		final RecordSet recordSet = new RecordSet();
		final List<Record> pastedRecords = new ArrayList<>(records.records.length);
		for (final RecordData recordData : records.records) {
			final List<RecordValue> data = new ArrayList<>();
			for (final Map.Entry<String, Integer> entry : pastedFieldsIndexes.entrySet()) {
				// Reads by the clipboard position stored in the map. With {Name=1, Sum=2},
				// values[1] and values[2] are taken, in the map's insertion order.
				final RecordValueData recordValueData = recordData.values[entry.getValue()];
				data.add(new RecordValue(recordValueData.id, recordValueData.text));
			}
			final Record pastedRecord = new Record();
			pastedRecord.setData(data.toArray(new RecordValue[0]));
			pastedRecords.add(pastedRecord);
		}
		// Attribute order matches the order of each record's data array because both come from
		// iterating the same LinkedHashMap.
		recordSet.setAttributes(pastedFieldsIndexes.keySet().toArray(new String[0]));
		recordSet.setRecords(pastedRecords.toArray(new Record[0]));

		// 3. Создаём и сохраняем записи по одной рядом с активной записью
		final Record siblingRecord = context.getActiveRecord();

		final BatchAsyncRequest request = new BatchAsyncRequest() {
			@Override
			public void onComplete(final BatchAsyncResult result) {
				// Any failed task turns the whole batch into a thrown error, and the success hint
				// is skipped.
				if (result.hasErrors()) {
					throw result.createBatchedCaught("Ошибка при вставке записей");
				}

				recordSetControl.showHintAndRestoreViewFocus("Вставлено " + recordSet.getRecords().length + " записей");
			}
		};
		for (final Record pastedRecord : recordSet.getRecords()) {
			request.add(new BatchAsyncRequest.Task<Void>() {
				@Override
				public void execute(final AsyncCallback<Void> callback) {
					// Attributes are attached when the task runs, so createAndSave can copy each
					// attribute's value by name.
					pastedRecord.setAttributes(recordSet.getAttributes());
					createAndSave(pastedRecord, siblingRecord, callback);
				}
			});
		}
		request.execute();
	}

	/**
	 * Creates a record beside siblingRecord. Before the new record is selected it gets the pasted
	 * values, and then it is saved with the batch task's callback, which reports the task's
	 * completion.
	 */
	private void createAndSave(final Record record, final Record siblingRecord, final AsyncCallback<Void> saveCallbackForCreateAndSave) {
		final Consumer<Record> beforeSelectCallback = (modifiedRecord) -> {
			for (final String attr : record.getAttributes()) {
				modifiedRecord.set(attr, record.get(attr));
			}
		};

		// The created record is not passed on; saveRecordInternal is called with null and the
		// batch callback.
		final Consumer<Record> saveCallbackForCreate = (modifiedRecord) -> recordSetControl.saveRecordInternal(null, saveCallbackForCreateAndSave);

		recordSetControl.createRecord(siblingRecord, beforeSelectCallback, saveCallbackForCreate);
	}

	private String recordsToJson(final List<Record> records) {
		// Returns null for null or empty input; copyToClipboard already returns early when nothing
		// is selected.
		if (Lists.isNullOrEmpty(records)) {
			return null;
		}

		final ClipboardRecords cl = new ClipboardRecords();
		cl.type = ClipboardRecords.TYPE;
		// Column list comes from the first record only, so every selected record is read as if it
		// had the same attribute layout.
		cl.attributes = records.get(0).getAttributes();
		cl.records = records.stream().map(r -> {
			// Clear service fields (don't copy statuses, only data); the record gets them back after conversion
			final Map<String, RecordValue> savedStatusValues = new LinkedHashMap<>();
			for (final String field : STATUS_FIELDS) {
				savedStatusValues.put(field, r.get(field));
			}
			clearStatusFields(r);

			final RecordData rd = new RecordData();
			rd.title = r.getTitle(); // only for js client preview, will not be used en parsing data
			rd.values = convertValues(r.getData());
			// Restores the saved status values, so the source record in the view ends up unchanged
			// after serialization.
			savedStatusValues.forEach(r::set);
			return rd;
		}).toArray(i -> new RecordData[i]);
		
		return Global.JSON.stringify(cl);
	}

	private void clearStatusFields(final Record r) {
		STATUS_FIELDS.forEach(field -> r.set(field, new RecordValue()));
	}

	/**
	 * Keeps only id and text of each value, in data order, which matches the attributes order.
	 */
	private RecordValueData[] convertValues(final RecordValue[] data) {
		return Arrays.stream(data).map(v -> {
			final RecordValueData vd = new RecordValueData();
			vd.id = v.getId();
			vd.text = v.getText();
			return vd;
		}).toArray(i -> new RecordValueData[i]);
	}

}
