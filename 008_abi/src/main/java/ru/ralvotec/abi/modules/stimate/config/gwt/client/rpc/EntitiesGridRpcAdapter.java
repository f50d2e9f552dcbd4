/*
 * Adapts the generic entity service to the grid's data interface for one entity class. Every grid
 * request goes to the shared EntityRpc proxy, with the class name as its first argument. A Filter
 * set beforehand scopes reads and inserts; with no filter, reads give an empty set and put throws.
 * Successful reads, updates and deletes are reported to registered listeners after the grid's own
 * callback has run.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.LinkedList;

import ru.ralvotec.abi.common.gwt.client.AsyncCallbackComposite;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.EntitiesGrid;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid.EntitiesGridMetadata;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;

public class EntitiesGridRpcAdapter implements EntitiesGrid.EntitiesGridRpc {

	/**
	 * Created by the first addRpcEventListener call. While it is null there are no listeners, and
	 * each fire method checks for that.
	 */
	private LinkedList<RpcEventListener> eventListeners;

	/**
	 * Listeners are notified in the order they were added, and one added twice is notified twice.
	 */
	public static interface RpcEventListener {
		void afterUpdate(String updatedRecordId);

		void afterDelete(String[] deletedIds);

		void afterGetRecords(RecordSet result);
	}

	/**
	 * The fully qualified class name, sent as entityClassName on every remote call.
	 */
	private final String entityClass;

	public EntitiesGridRpcAdapter(Class<?> entityClass) {
		this.entityClass = entityClass.getName();
	}

	/**
	 * Read at the moment of each call, so a new filter affects only later requests.
	 */
	private Filter filter;

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public void getGridMetadata(AsyncCallback<EntitiesGridMetadata> callback) {
		getRpc().getGridMetadata(entityClass, callback);
	}

	@Override
	public void get(final RecordSetPageInfo pageInfo, final RecordSetConfig config, final AsyncCallback<RecordSet> callback) {
		// With no filter no request is sent. The callback completes synchronously with the shared
		// empty set, and no afterGetRecords event fires.
		if (filter != null) {
			getRpc().getAll(entityClass, pageInfo, filter, new AsyncCallbackComposite<RecordSet>(callback) {
				@Override
				public void onSuccess(RecordSet result) {
					super.onSuccess(result);
					fireAfterGetRecordsEvent(result);
				}
			});
		} else {
			callback.onSuccess(EMPTY_RECORD_SET);
		}
	}

	/**
	 * A single instance with zero records and zero attributes, shared by every adapter and every
	 * call.
	 */
	private static final RecordSet EMPTY_RECORD_SET = new RecordSet() {
		private static final long serialVersionUID = 1L;
		{
			setRecords(new Record[0]);
			setAttributes(new String[0]);
		}
	};

	@Override
	public void getComboBoxRecordValues(Integer columnId, String prefix, String searchFilter, AsyncCallback<RecordValue[]> callback) {
		getRpc().getComboBoxRecordValues(entityClass, columnId, prefix, searchFilter, callback);
	}

	@Override
	public void handleToolButton(String documentId, String[] multiDocumentsId, String buttonId, AsyncCallback<StimateAsyncResponse<Void>> callback) {
		throw new UnsupportedOperationException("handleToolButton");
	}

	private EntityRpcAsync getRpc() {
		return EntityRpc.Async;
	}

	@Override
	public void prepare(String id, boolean isChild, AsyncCallback<RecordSet> callback) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void put(RecordSet template, String id, boolean isChild, AsyncCallback<RecordSet> callback) {
		// put needs a filter set first; without one it throws RuntimeException before any request
		// is sent.
		if (filter != null) {
			getRpc().put(entityClass, filter, id, isChild, template, callback);
		} else {
			throw new RuntimeException();
		}
	}

	@Override
	public void update(RecordSet diff, final String id, AsyncCallback<RecordSet> callback) {
		getRpc().update(entityClass, id, diff, new AsyncCallbackComposite<RecordSet>(callback) {
			@Override
			public void onSuccess(RecordSet result) {
				super.onSuccess(result);
				// Listeners receive the id the caller passed in, not a value read from the result.
				fireAfterUpdateEvent(id);
			}
		});
	}

	public void delete(final String[] ids, final AsyncCallback<RecordSet> callback) {
		getRpc().delete(entityClass, ids, new AsyncCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				// The service returns nothing, so the grid callback gets null; listeners then get
				// the same ids array.
				callback.onSuccess(null);
				fireAfterDeleteEvent(ids);
			}

			@Override
			public void onFailure(Throwable caught) {
				// On failure the error is forwarded and no delete event fires.
				callback.onFailure(caught);
			}
		});
	}

	@Override
	public void getByIds(String[] recordIds, AsyncCallback<RecordSet> callback) {
		getRpc().getByIds(entityClass, recordIds, callback);
	}

	public void addRpcEventListener(RpcEventListener listener) {
		// A null listener is rejected with NullPointerException.
		Preconditions.checkNotNull(listener);
		if (eventListeners == null) {
			eventListeners = new LinkedList<>();
		}
		eventListeners.add(listener);
	}

	public boolean removeRpcEventListener(RpcEventListener listener) {
		Preconditions.checkNotNull(listener);
		if (eventListeners != null) {
			// Removes only the first occurrence and returns whether one was found.
			return eventListeners.remove(listener);
		} else {
			return false;
		}
	}

	protected void fireAfterGetRecordsEvent(RecordSet result) {
		if (eventListeners != null) {
			// A listener that adds or removes listeners during this loop makes the LinkedList
			// iterator throw ConcurrentModificationException.
			for (RpcEventListener eventListener : eventListeners) {				
				eventListener.afterGetRecords(result);
			}
		}
	}

	protected void fireAfterUpdateEvent(String updatedRecordId) {
		if (eventListeners != null) {
			for (RpcEventListener eventListener : eventListeners) {				
				eventListener.afterUpdate(updatedRecordId);
			}
		}
	}

	protected void fireAfterDeleteEvent(String[] deletedIds) {
		if (eventListeners != null) {
			for (RpcEventListener eventListener : eventListeners) {				
				eventListener.afterDelete(deletedIds);
			}
		}
	}

}
