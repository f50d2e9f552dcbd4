/*
 * Adapts a browser IndexedDB object store to the asynchronous key-value storage contract, turning
 * IDB request callbacks into completed Futures. open has to finish first, because every other
 * method starts a transaction on the db field that open's callbacks fill in. get, set and remove
 * each open their own transaction and queue one request per key in a BatchedIdbRequest, completing
 * the future once the batch reports back. clear empties the store, then deletes and reopens the
 * whole database, resetting ready in between. Errors from the database and from every transaction
 * go to handleErrors, which picks out quota errors.
 */
package ru.ralvotec.common.gwt.client.storage;

import elemental2.dom.Event;
import elemental2.dom.EventTarget;
import elemental2.indexeddb.IDBCursorWithValue;
import elemental2.indexeddb.IDBDatabase;
import elemental2.indexeddb.IDBObjectStore;
import elemental2.indexeddb.IDBOpenDBRequest;
import elemental2.indexeddb.IDBRequest;
import elemental2.indexeddb.IDBTransaction;
import elemental2.indexeddb.IndexedDbGlobal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import jsinterop.base.Any;
import jsinterop.base.Js;
import jsinterop.base.JsPropertyMap;

import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;

class IndexedDbKeyValueStorage extends BaseKeyValueStorage {
	private final String dataBaseName;
	private final String storeName;
	/**
	 * Null until open's callbacks run; clear closes it and open replaces it with a new connection.
	 */
	private IDBDatabase db;
	/**
	 * Set by whichever of onsuccess and onupgradeneeded runs first, so only one of them
	 * initialises the connection; clear resets it before reopening.
	 */
	private boolean ready;

	IndexedDbKeyValueStorage(String dataBaseName, String storeName) {
		this.dataBaseName = dataBaseName;
		this.storeName = storeName;
	}

	@Override
	public Future<KeyValueStorage> open() {
		FutureImpl<KeyValueStorage> future = new FutureImpl<>();
		// No version is passed, so an existing database opens at its current version, while a
		// missing one is created and goes through onupgradeneeded before onsuccess.
		IDBOpenDBRequest openDbRequest = IndexedDbGlobal.indexedDB.open(dataBaseName);
		openDbRequest.onsuccess = e -> {
			// After an upgrade, ready is already true here, so this returns without completing the
			// future or firing the loaded event; the upgrade transaction's completion completes
			// the future instead.
			if (ready) {
				return null;
			}
			ready = true;
			// The opened connection is read from the request's result property.
			db = Js.asAny(Js.<IDBDatabase> asPropertyMap(e.target).get("result")).uncheckedCast();
			db.onerror = this::handleErrors;
			future.completeWithSuccess(this);
			fireEvent(new KeyValueStorageLoadedEvent());
			return null;
		};

		openDbRequest.onupgradeneeded = e -> {
			if (ready) {
				return null;
			}
			ready = true;
			db = Js.asAny(Js.<IDBDatabase> asPropertyMap(e.target).get("result")).uncheckedCast();
			db.onerror = this::handleErrors;
			// Object stores can only be created during a version-change upgrade, so the store is
			// created only when the database is new. It has no key path, which is why set passes
			// keys explicitly.
			IDBObjectStore store = db.createObjectStore(storeName);
			// Completing only after the version-change transaction commits keeps callers from
			// starting transactions before the store exists.
			store.transaction.oncomplete = transactionCompletedEvent -> {
				future.completeWithSuccess(this);
				return null;
			};
			store.transaction.onerror = transactionError -> {
				future.completeWithFailure(new StorageException("Ошибка при инициализации IndexedDB[" + dataBaseName + "/" + storeName + "]"));
				return null;
			};
			return null;
		};

		// On failure, ready stays false and db stays unset.
		openDbRequest.onerror = e -> {
			future.completeWithFailure(new StorageException("Ошибка при открытии IndexedDB[" + dataBaseName + "/" + storeName + "]"));
			return null;
		};

		return future;
	}

	@Override
	public Future<List<StorageEntry>> get(Collection<String> keys) {
		FutureImpl<List<StorageEntry>> future = new FutureImpl<>();

		// Without a mode, the transaction is read-only.
		IDBObjectStore store = startTransaction().objectStore(storeName);
		BatchedIdbRequest batch = new BatchedIdbRequest(response -> {
			List<BatchedIdbRequest.Result> results = response.getResults();
			List<StorageEntry> nodes = new ArrayList<StorageEntry>(results.size());
			for (BatchedIdbRequest.Result result : results) {
				// Entries whose request failed are left out, so the list can be shorter than keys;
				// for keys [a, b] with b's request failing, only a's entry is returned.
				if (result.isSuccess()) {
					nodes.add(new StorageEntry(result.getKey(), StorageValue.of(result.getValue())));
				}
			}
			future.completeWithSuccess(nodes);
		});
		for (String key : keys) {
			batch.add(key, store.get(key));
		}
		batch.start();
		return future;
	}

	@Override
	public Future<List<StorageEntry>> getAll() {
		FutureImpl<List<StorageEntry>> future = new FutureImpl<>();
		IDBObjectStore store = startTransaction().objectStore(storeName);
		List<StorageEntry> nodes = new ArrayList<>();
		// The cursor walks the whole store in key order, firing onsuccess once per record on this
		// same request.
		IDBRequest openCursorRequest = store.openCursor();
		openCursorRequest.onsuccess = new IDBRequest.OnsuccessFn() {
			boolean complete = false;

			@Override
			public Object onInvoke(Event e) {
				Any result = Js.asAny(Js.asPropertyMap(e.target).get("result"));
				// When the cursor runs past the last record, the result is not a cursor, so this
				// branch completes the future; the complete flag keeps it from completing twice.
				if (result instanceof IDBCursorWithValue) {
					IDBCursorWithValue cursor = (IDBCursorWithValue) result;
					// Keys are read as strings, matching the string keys that set writes.
					String key = cursor.key.asString();
					JsPropertyMap<Object> value = Js.cast(cursor.value);
					nodes.add(new StorageEntry(key, StorageValue.of(value)));
					// Advancing fires onsuccess again with the next record, or with an empty
					// result at the end.
					cursor.continue_();
				} else if (!complete) {
					complete = true;
					future.completeWithSuccess(nodes);
				}
				return null;
			}
		};
		openCursorRequest.onerror = error -> {
			future.completeWithFailure(new StorageException("Ошибка при открытии курсора IndexedDB[" + dataBaseName + "/" + storeName + "]"));
			return null;
		};
		return future;
	}

	@Override
	public Future<Void> set(Collection<StorageEntry> nodes) {
		FutureImpl<Void> future = new FutureImpl<>();
		// put needs a readwrite transaction.
		IDBTransaction tx = startTransaction("readwrite");
		IDBObjectStore store = tx.objectStore(storeName);
		BatchedIdbRequest batch = new BatchedIdbRequest(new Consumer<BatchedIdbRequest.BatchedIdbResponse>() {
			@Override
			public void accept(BatchedIdbRequest.BatchedIdbResponse response) {
				List<BatchedIdbRequest.Result> results = response.getResults();
				List<StorageEntry> nodes = new ArrayList<StorageEntry>(results.size());
				for (BatchedIdbRequest.Result result : results) {
					if (result.isSuccess()) {
						nodes.add(new StorageEntry(result.getKey(), StorageValue.of(result.getValue())));
					}
				}
				// The future completes with no value, whatever the per-key outcomes were.
				future.completeWithSuccess(null);
			}
		});

		for (StorageEntry node : nodes) {
			// The value comes first and the key second, because the store keeps keys outside the
			// values.
			batch.add(node.getKey(), store.put(node.getValue().asAny(), node.getKey()));
		}
		batch.start();
		return future;
	}

	@Override
	public Future<Void> remove(Collection<String> keys) {
		FutureImpl<Void> future = new FutureImpl<>();
		IDBObjectStore store = startTransaction("readwrite").objectStore(storeName);
		BatchedIdbRequest batch = new BatchedIdbRequest(new Consumer<BatchedIdbRequest.BatchedIdbResponse>() {
			@Override
			public void accept(BatchedIdbRequest.BatchedIdbResponse response) {
				List<BatchedIdbRequest.Result> results = response.getResults();
				List<StorageEntry> nodes = new ArrayList<StorageEntry>(results.size());
				for (BatchedIdbRequest.Result result : results) {
					if (result.isSuccess()) {
						nodes.add(new StorageEntry(result.getKey(), StorageValue.of(result.getValue())));
					}
				}
				future.completeWithSuccess(null);
			}
		});
		for (String key : keys) {
			batch.add(key, store.delete(key));
		}
		batch.start();
		return future;
	}

	@Override
	public Future<Void> clear() {
		FutureImpl<Void> future = new FutureImpl<>();
		IDBObjectStore store = startTransaction("readwrite").objectStore(storeName);

		// Once the clearing transaction completes, the database is deleted and reopened
		EventTarget txEvents = Js.uncheckedCast(store.transaction);
		txEvents.addEventListener("complete", (evt) -> {
			// The open connection is closed first, since deleteDatabase waits until every
			// connection to the database has closed.
			db.close();

			IDBOpenDBRequest deleteRequest = IndexedDbGlobal.indexedDB.deleteDatabase(this.dataBaseName);
			deleteRequest.onsuccess = deleteEvent -> {
				// Resetting ready lets open's handlers accept the events of the new connection;
				// the recreated database is new, so the upgrade path rebuilds the store.
				ready = false;
				// The caller's future completes only when the reopen succeeds.
				open().successEmpty(() -> {
					future.completeWithSuccess(null);
				});
				return null;
			};
		});
		IDBRequest request = store.clear();
		// Only a failure of the clear request itself fails the future.
		request.onerror = e -> {
			future.completeWithFailure(new StorageException("Ошибка при очистке IndexedDB[" + dataBaseName + "/" + storeName + "]"));
			return null;
		};
		return future;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	/**
	 * Serves as the error handler for the database and as the error and abort handler of each
	 * transaction. It looks at the transaction's error: a DOMException with code 22 or a DOMError
	 * named QuotaExceededError goes to handleQuotaExceededError, and other errors are ignored.
	 */
	private Object handleErrors(Event e) {
		if (e.target instanceof IDBTransaction) {
			IDBTransaction tx = (IDBTransaction) e.target;
			if (tx == null) {
				return null;
			}
			if (tx.error.isDOMException()) {
				int code = tx.error.asDOMException().code;

				if (code == 22) {
					handleQuotaExceededError();
				}
			} else if (tx.error.isDOMError()) {
				String name = tx.error.asDOMError().name;
				if ("QuotaExceededError".equals(name)) {
					handleQuotaExceededError();
				}
			}
		}

		return null;
	}

	private IDBTransaction startTransaction() {
		return startTransaction(null);
	}

	/**
	 * A null mode uses the browser's default read-only mode. Each transaction gets its own error
	 * and abort handlers.
	 */
	private IDBTransaction startTransaction(String mode) {
		IDBTransaction tx = mode != null ? db.transaction(storeName, mode) : db.transaction(storeName);
		tx.onerror = this::handleErrors;
		tx.onabort = this::handleErrors;
		return tx;
	}
}
