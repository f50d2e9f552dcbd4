/*
 * Caches records of a paged source both by position and by id, and fetches the missing ones
 * through the two abstract load methods that a subclass implements. init sets the total count and
 * marks the cache usable, and index lookups outside 0..totalCount-1 fail without loading anything.
 * Every fetch goes through loadInternal, which sets the loading flag and wraps the callback in
 * LoadingCallback so the flag clears on either outcome. tryCacheRecord puts fetched records into
 * both maps and keeps the first record seen for each key. getRecords re-sorts the cached records
 * by the current sort info before it answers, so the record held at an index can change between
 * calls.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.shared.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import ru.ralvotec.abi.gateway.refbook.model.Record;

/**
 * Кеширует данные.<br/>
 * Поддерживает загрузку данных диапазонами и по одной записи.<br/>
 */
public abstract class StimateBufferedLoader {

    public StimateBufferedLoader() {
        this(null);
    }

    /**
     * A null provider makes getRecordId fall back to Record.getRecordId.
     */
    public StimateBufferedLoader(final Function<Record, String> recordIdProvider) {
        this.recordIdProvider = recordIdProvider;
    }

    /**
     * Returns the cache to the uninitialized state; sortInfo and the loading flag keep their
     * values.
     */
    public void fullClear() {
        totalCount = 0;
        loadedRecords.clear();
        loadedRecordsById.clear();
        initialized = false;
    }

    /**
     * Before init totalCount is 0, so every index fails here. Otherwise a cached record is
     * returned at once, or exactly one record is loaded from that index; an empty or multi-record
     * result is reported as a failure.
     */
    public void getRecord(final int index, final AsyncCallback<Record> callback) {
        if (index < 0 || index >= totalCount) {
            callback.onFailure(new Throwable("Неверный индекс " + index));
        } else if (loadedRecords.containsKey(index)) {
            callback.onSuccess(loadedRecords.get(index));
        } else {
            loadInternal(index, 1, new AsyncCallback<List<Record>>() {
                @Override
                public void onFailure(final Throwable caught) {
                    callback.onFailure(caught);
                }

                @Override
                public void onSuccess(final List<Record> result) {
                    if (result.size() == 0)
                        callback.onFailure(new Throwable("Неверный индекс " + index));
                    else if (result.size() > 1) {
                        callback.onFailure(new Throwable("Получено больше одной записи"));
                    } else {
                        onSuccesGetRecordCallback(callback, result);
                    }
                }
            });
        }
    }

    /**
     * Unlike the index lookup, an empty result here succeeds with null, so callers must handle a
     * null record for an unknown id; no totalCount check applies.
     */
    public void getRecord(final String recordId, final AsyncCallback<Record> callback) {
        if (loadedRecordsById.containsKey(recordId)) {
            callback.onSuccess(loadedRecordsById.get(recordId));
        } else {
            loadInternal(Collections.singletonList(recordId), new AsyncCallback<List<Record>>() {
                @Override
                public void onFailure(Throwable caught) {
                    callback.onFailure(caught);
                }

                @Override
                public void onSuccess(List<Record> result) {
                    if (result.size() > 1)
                        callback.onFailure(new Throwable("Получено больше одной записи"));
                    else if (result.size() == 0) {
                        callback.onSuccess(null);
                    } else {
                        onSuccesGetRecordCallback(callback, result);
                    }
                }
            });
        }
    }

    public String getRecordId(final Record record) {
        return recordIdProvider == null ? record.getRecordId() : recordIdProvider.apply(record);
    }

    /**
     * The sort info is only stored here; it takes effect at the next getRecords call.
     */
    public void setSortInfo(final List<Store.StoreSortInfo<Record>> sortInfo) {
        this.sortInfo = sortInfo;
    }

    /**
     * The scan leaves loadStartIndex at the first uncached index and loadCount at the last
     * uncached index, not at a count. One load then spans from the first to the last missing
     * index, so cached records between them are fetched again. Example: start 10, count 5, only 12
     * cached, gives loadStartIndex 10, loadCount 14 and load(10, 5).
     */
    public void getRecords(final int startIndex, final int count, final AsyncCallback<List<Record>> callback) {
        int loadStartIndex = -1, loadCount = 0;
        for (int i = startIndex; i < count + startIndex; i++) {
            if (!loadedRecords.containsKey(i)) {
                if (loadStartIndex == -1) {
                    loadStartIndex = i;
                    loadCount = i;
                } else
                    loadCount = i;
            }
        }
        // A first missing index past the end means nothing to load, and the last missing index is
        // capped at totalCount-1; example: totalCount 12 with 10..14 all missing gives load(10,
        // 2).
        if (loadStartIndex >= totalCount)
            loadStartIndex = -1;
        if (loadCount >= totalCount)
            loadCount = totalCount - 1;
        // All present: answers synchronously from the cache, skipping empty slots, so the list may
        // be shorter than count.
        if (loadStartIndex == -1) {
            sortRecords(sortInfo);
            List<Record> records = new ArrayList<>();
            for (int i = startIndex; i < count + startIndex; i++) {
                if (loadedRecords.get(i) != null)
                    records.add(loadedRecords.get(i));
            }
            callback.onSuccess(records);
        } else
            loadInternal(loadStartIndex, loadStartIndex == loadCount ? 1 : loadCount - loadStartIndex + 1, new AsyncCallback<List<Record>>() {
                @Override
                public void onFailure(Throwable caught) {
                    callback.onFailure(caught);
                }

                @Override
                public void onSuccess(List<Record> result) {
                    // Each record is cached under its own getIndex, not under the position that
                    // was requested.
                    for (final Record record : result) {
                        tryCacheRecord(record);
                    }
                    // Sorting happens before collecting, so the page reflects the current sortInfo
                    // applied over every cached record, not only over this range.
                    sortRecords(sortInfo);
                    List<Record> records = new ArrayList<>();
                    for (int i = startIndex; i < count + startIndex; i++) {
                        if (loadedRecords.get(i) != null)
                            records.add(loadedRecords.get(i));
                    }
                    callback.onSuccess(records);
                }
            });
    }

    /**
     * Sorts every cached record and reassigns the cached index keys, in ascending order, to the
     * sorted list. The comparators run from last to first, and List.sort is stable, so the first
     * one decides the order and later ones only break its ties.
     */
    private void sortRecords(List<Store.StoreSortInfo<Record>> sortInfo) {
        if (sortInfo != null && sortInfo.size() > 0) {
            GWT.log("Try to sort!!!");
            final List<Record> records = new ArrayList<>(loadedRecords.values());
            final List<Integer> keys = new ArrayList<>(loadedRecords.keySet());
            Collections.sort(keys);
            for (int i = sortInfo.size() - 1; i >= 0; i--) {
                records.sort(sortInfo.get(i));
            }
            // Example: cached keys {5, 0, 3} are sorted to [0, 3, 5] and the sorted records take
            // those keys in order, so the set of cached indexes stays the same; loadedRecordsById
            // is not touched.
            final Map<Integer, Record> sortedLoadedRecords = new HashMap<>();
            Stream.iterate(0, n -> n + 1)
                    .limit(records.size())
                    .forEach(n -> sortedLoadedRecords.put(keys.get(n), records.get(n)));
            loadedRecords.clear();
            loadedRecords.putAll(sortedLoadedRecords);
        }
    }


    /**
     * Always calls load, even for cached ids. The result follows the order of recordsId, skips ids
     * with no cached record, and lists a repeated id twice.
     */
    public void getRecordsByIds(List<String> recordsId, AsyncCallback<List<Record>> callback) {
        loadInternal(recordsId, new AsyncCallback<List<Record>>() {
            @Override
            public void onFailure(Throwable caught) {
                callback.onFailure(caught);
            }

            @Override
            public void onSuccess(List<Record> result) {
                for (final Record record : result) {
                    tryCacheRecord(record);
                }
                List<Record> results = new ArrayList<>();
                for (String id : recordsId) {
                    if (loadedRecordsById.get(id) != null)
                        results.add(loadedRecordsById.get(id));
                }
                callback.onSuccess(results);
            }
        });
    }

    /**
     * Clears the cache before setting the count, so a re-init discards every loaded record.
     */
    public void init(final int totalCounter) {
        fullClear();
        totalCount = totalCounter;
        initialized = true;
    }

    public boolean initialized() {
        return initialized;
    }

    /**
     * False when not initialized. Otherwise true unless an index below totalCount in the range is
     * uncached; indexes at or past totalCount are ignored, and with totalCount 0 any range counts
     * as cached. Example: totalCount 10, offset 8, count 5 checks only 8 and 9.
     */
    public boolean isCached(int offset, int count) {
        if (initialized && totalCount > 0) {
            for (int i = offset; i < offset + count; i++) {
                if (i >= totalCount)
                    break;
                if (!loadedRecords.containsKey(i)) {
                    return false;
                }
            }
        }
        return initialized;
    }

    /**
     * Общее количество записей в источнике.
     */
    public int totalSize() {
        return totalCount;
    }

    /**
     * True from the start of a load until its callback runs; with overlapping loads the first one
     * to finish clears it.
     */
    public boolean isLoading() {
        return loading;
    }


    /**
     * Clears the loading flag before passing either outcome to the wrapped callback.
     */
    private class LoadingCallback implements AsyncCallback<List<Record>> {
        final private AsyncCallback<List<Record>> callback;

        private LoadingCallback(AsyncCallback<List<Record>> callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(final Throwable caught) {
            loading = false;
            callback.onFailure(caught);
        }

        @Override
        public void onSuccess(final List<Record> result) {
            loading = false;
            callback.onSuccess(result);
        }
    }

    /**
     * Subclass contract: fetch count records from offset; each record's getIndex becomes its cache
     * key.
     */
    public abstract void load(final int offset, final int count, AsyncCallback<List<Record>> callback);

    public abstract void load(List<String> idsList, AsyncCallback<List<Record>> callback);

    private void loadInternal(final int offset, final int count, final AsyncCallback<List<Record>> callback) {
        loading = true;
        load(offset, count, new LoadingCallback(callback));
    }

    private void loadInternal(final List<String> idsList, final AsyncCallback<List<Record>> callback) {
        loading = true;
        load(idsList, new LoadingCallback(callback));
    }

    /**
     * Returns whatever the index cache holds at the record's index, which is the earlier record if
     * that slot was already filled.
     */
    private void onSuccesGetRecordCallback(final AsyncCallback<Record> callback, final List<Record> result) {
        final Record record = result.get(0);
        tryCacheRecord(record);
        callback.onSuccess(loadedRecords.get(record.getIndex()));
    }

    /**
     * Existing entries are never replaced, so a reloaded record with the same index or id does not
     * update the cache.
     */
    private void tryCacheRecord(final Record record) {
        if (!loadedRecords.containsKey(record.getIndex())) {
            loadedRecords.put(record.getIndex(), record);
        }
        final String recordId = getRecordId(record);
        if (!loadedRecordsById.containsKey(recordId)) {
            loadedRecordsById.put(recordId, record);
        }
    }

    /**
     * Записи, проиндексированные порядковым номером записи
     */
    private final Map<Integer, Record> loadedRecords = new HashMap<Integer, Record>();
    /**
     * The same records keyed by getRecordId; sortRecords does not re-key this map.
     */
    private final Map<String, Record> loadedRecordsById = new HashMap<String, Record>();
    private final Function<Record, String> recordIdProvider;
    private boolean initialized = false;
    private int totalCount = 0;
    private boolean loading;
    /**
     * Applied by sortRecords inside getRecords; null or empty keeps the cached order.
     */
    private List<Store.StoreSortInfo<Record>> sortInfo;

}
