/*
 * Keeps a GXT TreeStore of Record rows in step with a RecordSetRpc backend. Most operations send
 * record keys, or a RecordSet built from staged edits, to the rpc. In the callback they expand the
 * returned RecordSet to the local recordFields layout, then insert, remove, replace or merge
 * records in the store. Records are keyed by getRecordId through the store's key provider, and
 * that key is what travels to the server. Cell edits are staged as store Changes by addChange, and
 * saveChangesRecord later turns them into a field-name map and calls put for new records and
 * update otherwise. gridMetadata and recordFields are shared state that reconfigure may replace.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.TreeStore.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueValueProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.common.shared.util.Lists;

public class RecordSetViewSupport {

    /**
     * Rejects any field list without "ID" by throwing IllegalArgumentException, so {"NAME","ID"}
     * passes and {"NAME"} throws. The store itself keys records by getRecordId, not by reading the
     * ID column.
     */
    public static final TreeStore<Record> createTreeStore(String[] recordFields) {
        TreeStore<Record> treeStore;
        if (Lists.indexOf("ID", recordFields) < 0) {
            throw new IllegalArgumentException("В записях должно присутствовать поле с идентификатором \"ID\"");
        }
        treeStore = new TreeStore<Record>(new ModelKeyProvider<Record>() {
            @Override
            public String getKey(Record item) {
                // Every lookup in this class goes through this key: findModelWithKey,
                // hasMatchingKey, getKeys and the ids sent to the rpc.
                return item.getRecordId();
            }
        });
        return treeStore;
    }

    protected final TreeStore<Record> treeStore;
    protected final RecordSetRpc rpc;
    /**
     * Defines the column order of expanded records' data arrays; saveChangesRecord reads
     * record.getData() by these positions. It is not final because reconfigure replaces it.
     */
    protected String[] recordFields;
    private GridMetadata gridMetadata;
    /**
     * Sent to the server only with root-level loads in loadChilds; getConfig hands out this same
     * instance so callers can adjust it beforehand.
     */
    private final RecordSetConfig config = new RecordSetConfig();
    
    
    public RecordSetViewSupport(RecordSetRpc rpc, GridMetadata gridMetadata, String[] fields) {
        this(null, rpc, gridMetadata, fields);
    }
    
    public RecordSetViewSupport(TreeStore<Record> treeStore, RecordSetRpc rpc, GridMetadata gridMetadata,
            String[] fields)  {
        this.recordFields = fields;
        // Only a store created here is checked for an "ID" field; a store passed in is used
        // without that check.
        this.treeStore = (treeStore != null) ? treeStore : createTreeStore(fields);
        this.rpc = rpc;
        this.gridMetadata = gridMetadata;
    }

    /**
     * Null metadata returns false without touching the store. If any change already recorded on
     * the record reports isCurrentValue for it, the edit is not staged, all pending changes are
     * rejected and false is returned. Otherwise the edit is staged and true is returned.
     */
    public boolean addChange(Record record, ColumnMetadata columnMetadata, RecordValue newValue) {
        if (columnMetadata == null) {
            return false;
        }
        Store<Record>.Record destStoreRecord = treeStore.getRecord(record);
        boolean isNewChange = true;
        for (Store.Change<Record, ?> c : destStoreRecord.getChanges()) {
            if (c.isCurrentValue(record)) {
                isNewChange = false;
                break;
            }
        }
        if (isNewChange) {
            // The change tag is the column id; saveChangesRecord maps it back to a field name
            // through getColumnMetadataById.
            ValueProvider<Record, RecordValue> valueProvider = new RecordValueValueProvider(columnMetadata.getFieldName(), columnMetadata.getId());
            destStoreRecord.addChange(valueProvider, newValue);
            return true;
        } else {
            // rejectChanges acts on the whole store, so staged edits on every record are
            // discarded, not only on this one.
            treeStore.rejectChanges();
        }
        return false;
    }

    /**
     * Same staging rule as the metadata overload, but the field name serves as both path and tag.
     */
    public boolean addChange(Record record, String fieldName, RecordValue newValue) {
        if (fieldName == null) {
            return false;
        }
        Store<Record>.Record destStoreRecord = treeStore.getRecord(record);
        boolean isNewChange = true;
        for (Store.Change<Record, ?> c : destStoreRecord.getChanges()) {
            if (c.isCurrentValue(record)) {
                isNewChange = false;
                break;
            }
        }
        if (isNewChange) {
            // With the field name as tag, saveChangesRecord's id lookup may find no column and
            // then uses the tag itself as the field name.
            ValueProvider<Record, RecordValue> valueProvider = new RecordValueValueProvider(fieldName, fieldName);
            destStoreRecord.addChange(valueProvider, newValue);
            return true;
        } else {
            treeStore.rejectChanges();
        }
        return false;
    }

    /**
     * Asks the server for exactly one new record, through prepare when usePrepair is set and
     * otherwise through put with no record set. It then places the record in the tree relative to
     * siblingRecord and parentRecord and returns the store's instance to the callback.
     */
    public void createRecord(final Record siblingRecord, final Record parentRecord, final boolean usePrepair, final AsyncCallback<Record> callback) {
        ClientAsyncCallback<RecordSet> callbackInternal = new ClientAsyncCallback<RecordSet>() {
            @Override
            protected void failure(Throwable caught) {
                super.failure(caught);
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }

            @Override
            protected void success(RecordSet result) {
                // Expansion aligns the record's data with recordFields, which later merges and
                // saves index into.
                RecordSet expanded = RecordUtils.expandRecordSet(result, recordFields);
                Record newRecord = expanded.getRecords()[0];
                
                if (usePrepair) {
                    // Marks the prepared set as new; saveChangesRecord branches on isNewRecord(),
                    // and its put callback resets the flag with false.
                    RecordUtils.setRecodSetNewRecord(expanded, true);
                } 
                if (parentRecord != null) {
                    parentRecord.setLeaf(false);
                    // A distinct sibling puts the record one position after the sibling's index
                    // under the parent (sibling at 2 gives 3). A null sibling, or a sibling equal
                    // to the parent, makes it the first child.
                    if (!parentRecord.equals(siblingRecord) && siblingRecord != null) {
                        treeStore.insert(parentRecord, treeStore.indexOf(siblingRecord) + 1, newRecord);
                    } else {
                        treeStore.insert(parentRecord, 0, newRecord);
                    }
                } else {
                    // Without a parent the record goes at the top level, right after the sibling
                    // or appended at the end.
                    if (siblingRecord != null) {
                        treeStore.insert(treeStore.indexOf(siblingRecord) + 1, newRecord);
                    } else {
                        treeStore.add(newRecord);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(treeStore.findModel(newRecord));
                }
            }

            /**
             * Validate result from server
             *
             * @param result
             */
            @Override
            protected void validate(RecordSet result) {
                Preconditions.checkNotNull(result);
                Preconditions.checkNotNull(result.getRecords());
                // Exactly one record is required, because success takes getRecords()[0].
                Preconditions.checkArgument(result.getRecords().length == 1);
            }
        };
        String parentRecordId = (parentRecord != null) ? treeStore.getKeyProvider().getKey(parentRecord) : null;
        String siblingRecordId = (siblingRecord != null) ? treeStore.getKeyProvider().getKey(siblingRecord) : null;
        if (usePrepair) {
            // The boolean is true only when both keys exist and match: parent "7" with sibling "7"
            // gives true, parent "7" with sibling "9" gives false, and no parent gives false.
            rpc.prepare(siblingRecordId, (parentRecordId != null) ? Objects.equal(parentRecordId, siblingRecordId) : false, callbackInternal);
        } else {
            rpc.put(null, siblingRecordId, (parentRecordId != null) ? Objects.equal(parentRecordId, siblingRecordId) : false, callbackInternal);
        }
    }
    
    /**
     * The list must be non-empty and the callback non-null, since success reads the last element
     * and calls the callback without a check. Copies go into the top level right after the last
     * listed record.
     */
    public void copyRecords(List<Record> records, AsyncCallback<List<Record>> callback) {
        rpc.copy(getKeys(records).toArray(new String[0]), new ClientAsyncCallback<RecordSet>() {
                    @Override
                    protected void failure(Throwable caught) {
                        super.failure(caught);
                        if (callback != null) {
                            callback.onFailure(caught);
                        }
                    }

                    protected void success(RecordSet result) {
                        List<Record> copiedRecords = Arrays.asList(RecordUtils.expandRecordSet(result,
                                recordFields).getRecords());
                        // With the last record at index 4, the copies are inserted starting at
                        // index 5 in the order the server returned them.
                        treeStore.insert(treeStore.indexOf(records.get(records.size() - 1)) + 1, copiedRecords);
                        callback.onSuccess(copiedRecords);
                    }
        });
    }

    public void deleteRecord(Record record, AsyncCallback<Record> callback) {
        deleteRecords(Collections.singletonList(record), callback);
    }
    
    /**
     * After the server confirms, each record is removed from the store. A parent left with no
     * children is marked leaf and passed to update so views redraw it. The callback receives the
     * neighbour of the last listed record, or null.
     */
    public void deleteRecords(final List<Record> records, final AsyncCallback<Record> callback) {
        rpc.delete(getKeys(records).toArray(new String[0]), new ClientAsyncCallback<RecordSet>() {
            @Override
            protected void failure(Throwable caught) {
                super.failure(caught);
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }


            @Override
            protected void success(RecordSet result) {
                Record siblingRecord = null;
                for (Record r : records) {
                    // The neighbour is taken before the last record is removed, while its siblings
                    // are still in place; earlier records of the list are already gone by then.
                    if (records.indexOf(r) == records.size() - 1) {
                        siblingRecord = getSiblingAvailableRecord(r);  
                    }
                    Record parent = treeStore.getParent(r);
                    treeStore.remove(r);
                    if (parent != null && treeStore.getChildCount(parent) == 0) {
                        parent.setLeaf(true);
                        treeStore.update(parent);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(siblingRecord);
                }
            }
        });
    }

    public ColumnMetadata[] getColumnMetadatas() {
        return gridMetadata.getColumns();
    }
    
    /**
     * Returns the first column matching the field name whose editor has an editor config, or null
     * if none does.
     */
    public ColumnMetadata getColumnMetadataWithEditorConfig(String fieldname) {
        for (ColumnMetadata cm : ColumnMetadataUtils.getColumnsMetadata(gridMetadata.getColumns(), fieldname)) {
            if (cm.getEditor() != null && cm.getEditor().getEditorConfig() != null) {
                return cm;
            }
        }
        return null;
    }

    public int getDepth(Record record) {
        return treeStore.getDepth(record);
    }

    public Record getFirstRecord() {
        return treeStore.getFirstChild(null);
    }

    /**
     * Collections2.transform returns a lazy view, so keys are computed on each iteration; callers
     * copy it into an array at once.
     */
    public Collection<String> getKeys(Collection<Record> records) {
        final ModelKeyProvider<? super Record> keyProvider = treeStore.getKeyProvider();

        return Collections2.transform(records, item -> keyProvider.getKey(item));
    }
    
    public Record getLastRecord() {
        return treeStore.getLastChild(null);
    }

    public Record getNextRecord(Record record) {
        return treeStore.getNextSibling(record);
    }

    public Record getPrevRecord(Record record) {
        return treeStore.getPreviousSibling(record);
    }

    public String[] getRecordFields() {
        return recordFields;
    }

    @Deprecated
    public RecordSetRpc getRpc() {
        return rpc;
    }

    /**
     * Prefers the previous sibling and falls back to the next; an only child yields null.
     */
    public Record getSiblingAvailableRecord(Record record) {
        Record nextAvailableRecord = treeStore.getPreviousSibling(record);

        if (nextAvailableRecord == null) {
            nextAvailableRecord = treeStore.getNextSibling(record);
        }
        return nextAvailableRecord;
    }

    /**
     * Null titles become "" so the result holds no nulls.
     */
    public Collection<String> getTitles(List<Record> records) {
        return Collections2.transform(records, item -> item.getTitle() != null ? item.getTitle() : "");
    }

    public TreeStore<Record> getTreeStore() {
        return treeStore;
    }

    public void handleToolButtonAction(Record record, final List<Record> multiRecords, String buttonId, final AsyncCallback<Void> callback) {
        // A missing record is sent as "0". This id is fixed now, while the multi-record keys are
        // computed only when the deferred runnable runs.
        final String selectedRecordId = (record == null) ? "0" : treeStore.getKeyProvider().getKey(record);
        StimateAsyncCall.doCall(new Runnable() {
            @Override
            public void run() {
                rpc.handleToolButton(selectedRecordId, getKeys(multiRecords).toArray(new String[0]), buttonId, new StimateAsyncResponseCallback<Void>() {
                    @Override
                    protected void onAny(StimateAsyncResponse<Void> result, Throwable caught) {
                        // The caller's callback gets onSuccess(null) for any outcome, whether the
                        // response succeeded or failed.
                        callback.onSuccess(null);
                    }
                });
            }
        });
    }

    public boolean isFirstRecord(Record record) {
        // если запись отсутствует, то это не она же :)
        if (record == null) {
            return false;
        }
        // если записи вообще нет в списке, то и не она тоже
        Record firstModel = treeStore.getFirstChild(null);
        if (firstModel == null) {
            return false;
        }
        // в противном случае проверяем
        return treeStore.hasMatchingKey(firstModel, record);
    }
    
    public boolean isLastRecord(Record record) {
        // если запись отсутствует, то это не она же :)
        if (record == null) {
            return false;
        }
        // если записи вообще нет в списке, то и не она тоже
        Record lastModel = treeStore.getLastChild(null);
        if (lastModel == null) {
            return false;
        }
        // в противном случае проверяем
        return treeStore.hasMatchingKey(lastModel, record);
    }

    /**
     * Loads one level (depth 0) under the parent's key, or under a null node for the root. Only
     * the root request carries config. The loaded records replace that part of the tree.
     */
    public void loadChilds(final Record parent, final AsyncCallback<Void> callback) {
        RecordSetPageInfo pageInfo = new RecordSetPageInfo();
        pageInfo.setNode(parent != null ? treeStore.getKeyProvider().getKey(parent) : null);
        pageInfo.setDepth(0);
        rpc.get(pageInfo, parent == null ? config : null, new ClientAsyncCallback<RecordSet>() {
            @Override
            protected void failure(Throwable caught) {
                super.failure(caught);
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }

            @Override
            protected void success(RecordSet result) {
                Record[] records;

                // A result whose only attribute is "ID" is used as is; any other layout is
                // expanded to recordFields first.
                records = result.getAttributes().length == 1 && "ID".equals(result.getAttributes()[0]) ? result.getRecords() : RecordUtils.expandRecordSet(result, recordFields).getRecords();
                if (parent == null) {
                    // GXT 3.1.1's replaceSubTree(null, …) empties its key map after putting the new nodes in it,
                    // so the top level is cleared and added instead
                    treeStore.clear();
                    treeStore.addSubTree(0, toTreeNodes(records));
                } else {
                    // replaceSubTree swaps the parent's existing children for the nodes loaded
                    // from the server.
                    treeStore.replaceSubTree(parent, toTreeNodes(records));
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            protected void validate(RecordSet result) {
                Preconditions.checkNotNull(result);
            }
        });
    }

    /**
     * Returns null rather than an empty list when there are no records. Each node exposes its
     * record's getItems as children, so nested items returned by the server are added as a whole
     * hierarchy.
     */
    protected static List<TreeNode<Record>> toTreeNodes(Record[] records) {
        if (records == null || records.length <= 0) {
            return null;
        }

        List<TreeNode<Record>> nodeList = new ArrayList<>();
        for (Record r : records) {
            nodeList.add(new RecordTreeNode(r));
        }

        return nodeList;
    }

    /**
     * Compares by reference: passing the current metadata instance keeps recordFields even if
     * different fields are given. New metadata derives the fields through RecordUtils, and the
     * store's "ID" check is not repeated.
     */
    public void reconfigure(GridMetadata gridMetadata, String fields[]) {
        if (this.gridMetadata != gridMetadata) {
            this.gridMetadata = gridMetadata;
            recordFields = RecordUtils.getRecordFields(gridMetadata, fields);
        }
    }

    public void rejectChanges() {
        treeStore.rejectChanges();
    }

    public void reloadRecord(final Record record, final AsyncCallback<Void> callback) {
        reloadRecords(Collections.singletonList(record), callback);
    }
    
    /**
     * Re-reads the records by key, then merges the fresh values into the matching store models and
     * fires store updates.
     */
    public void reloadRecords(List<Record> records, final AsyncCallback<Void> callback) {
        rpc.getByIds(getKeys(records).toArray(new String[0]), new ClientAsyncCallback<RecordSet>() {
            @Override
            protected void failure(Throwable caught) {
                super.failure(caught);
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }

            @Override
            protected void success(RecordSet result) {
                // This callback also runs the base success handling before merging.
                super.success(result);
                applyChanges(RecordUtils.expandRecordSet(result, recordFields), true);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            protected void validate(RecordSet result) {
                Preconditions.checkNotNull(result);
                Preconditions.checkNotNull(result.getRecords());
                Preconditions.checkArgument(result.getRecords().length > 0);
            }
        });
    }

    public void restoreRecord(Record record, final AsyncCallback<Record> callback) {
        // Sends the record id directly; on failure only the caller's callback is notified, since
        // super.failure is not called here.
        rpc.restore(record.getRecordId(), new ClientAsyncCallback<RecordSet>() {
            @Override
            protected void failure(Throwable caught) {
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }

            @Override
            protected void success(RecordSet result) {
                RecordSet expandRecordSet;
                
                expandRecordSet = RecordUtils.expandRecordSet(result, recordFields);
                applyChanges(expandRecordSet, true);
                if (callback != null) {
                    // The callback gets the expanded server record, not the store's merged
                    // instance.
                    callback.onSuccess(expandRecordSet.getRecords()[0]);
                }
            }

            @Override
            protected void validate(RecordSet result) {
                Preconditions.checkNotNull(result);
                Preconditions.checkNotNull(result.getRecords());
                Preconditions.checkArgument(result.getRecords().length > 0);
            }
        });
    }
    
    /**
     * Перечитать запись без сохранения в сторе.
     */
    public void reloadRecordsWithoutUpdateStore(final List<Record> records, final AsyncCallback<RecordSet> callback) {
        // The store models are still mutated by the merge, but with updateStore false no store
        // update is fired, so views keep showing the old values.
        rpc.getByIds(getKeys(records).toArray(new String[0]), new ClientAsyncCallback<RecordSet>() {
            @Override
            protected void failure(Throwable caught) {
                super.failure(caught);
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }
            
            @Override
            protected void success(RecordSet result) {
                RecordSet expanded = RecordUtils.expandRecordSet(result, recordFields);
                // Модифицируем локальную запись.
                applyChanges(expanded, false);
                if (callback != null) {
                    callback.onSuccess(expanded);
                }
            }
            
            @Override
            protected void validate(RecordSet result) {
                Preconditions.checkNotNull(result);
                Preconditions.checkNotNull(result.getRecords());
                Preconditions.checkArgument(result.getRecords().length > 0);
            }
        });
    }
    
    public void saveChangesRecord(final Record record, final AsyncCallback<Record> callback) {
        // Builds a field-name to value map from the staged changes. A tag matching a column id
        // becomes that column's field name; otherwise the tag itself is used.
        Store<Record>.Record storeRecord = treeStore.getRecord(record);
        Map<String, RecordValue> map = new HashMap<>();
        for (Store.Change<Record, ?> sc : storeRecord.getChanges()) {
            ColumnMetadata columnMetadata = ColumnMetadataUtils.getColumnMetadataById(getColumnMetadatas(), (String) sc.getChangeTag());
            map.put((columnMetadata != null) ? columnMetadata.getFieldName() : (String) sc.getChangeTag(), (RecordValue) sc.getValue());
        }
        // For new records, every unchanged field except "ID" is copied from the record's data by
        // its recordFields index. With fields {"ID","NAME","CODE"} and an edit on NAME, CODE comes
        // from data[2] and ID is skipped.
        if (record.isNewRecord()) {
            for (int i = 0; i < recordFields.length; i++) {
                if (!map.containsKey(recordFields[i]) && !recordFields[i].equals("ID")) {
                    map.put(recordFields[i], record.getData()[i]);
                }
            }
            // A null sibling id and false send the record set as a plain new record.
            rpc.put(createRecordSet(map, record), null, false, new ClientAsyncCallback<RecordSet>() {
                @Override
                protected void failure(Throwable caught) {
                    super.failure(caught);
                    if (callback != null) {
                        callback.onFailure(caught);
                    }
                }

                @Override
                protected void success(RecordSet result) {
                    // Clears the new flag before merging, so a later save of this record takes the
                    // update branch.
                    RecordUtils.setRecodSetNewRecord(result, false);
                    applyChanges(result, true);
                    if (callback != null) {
                        callback.onSuccess(treeStore.findModel(record));
                    }
                }

                @Override
                protected void validate(RecordSet result) {
                    Preconditions.checkNotNull(result);
                    Preconditions.checkNotNull(result.getRecords());
                    // checkElementIndex(0, length) requires at least one returned record.
                    Preconditions.checkElementIndex(0, result.getRecords().length);
                }
            });
        } else {
            // Existing records are addressed by their store key; the record set built below
            // carries no id of its own.
            rpc.update(createRecordSet(map, record), treeStore.getKeyProvider().getKey(record), new ClientAsyncCallback<RecordSet>() {
                @Override
                protected void failure(Throwable caught) {
                    super.failure(caught);
                    if (callback != null) {
                        callback.onFailure(caught);
                    }
                }
                
                @Override
                protected void success(RecordSet result) {
                    applyChanges(result, true);
                    if (callback != null) {
                        // findModel returns the store's instance, which applyChanges has just
                        // merged into.
                        callback.onSuccess(treeStore.findModel(record));
                    }
                }

                @Override
                protected void validate(RecordSet result) {
                    Preconditions.checkNotNull(result);
                    Preconditions.checkNotNull(result.getRecords());
                    Preconditions.checkElementIndex(0, result.getRecords().length);
                }
            });
        }
    }

    /**
     * Returns null for no records; otherwise wraps the given records with the current recordFields
     * as attributes, without expanding them.
     */
    public RecordSet toRecordSet(Record... records) {
        if (records == null || records.length <= 0) {
            return null;
        }

        RecordSet result = new RecordSet();
        result.setAttributes(recordFields);
        result.setRecords(records);

        return result;
    }

    /**
     * Применяем изменения в существубщих записях
     * @param result
     * @param updateStore 
     */
    protected void applyChanges(RecordSet result, boolean updateStore) {
        String[] attrs;
        
        attrs = result.getAttributes();
        for (int i = 0; i < result.getRecords().length; i++) {
            Record record = result.getRecords()[i];
            Record r = null;
            // Ищем поле с идентификатором "ID"
            int keyColumn = Lists.indexOf("ID", result.getAttributes());
            if (keyColumn < 0) {
                String[] keys = result.getRecordKeys().split(",");
                r = treeStore.findModelWithKey(keys[i]);
            } else {
                r = treeStore.findModelWithKey(record.getData()[keyColumn].getText());
            }
            // Returned records with no matching local model are skipped. Merging maps the returned
            // attributes onto the local recordFields layout.
            if (r != null) {
                RecordUtils.merge(record, attrs, r, recordFields);
                if (updateStore) {
                    treeStore.update(r);
                }
            }
        }
    }

    /**
     * Builds a single-record set whose attributes and data follow the map's iteration order.
     * HashMap order is unspecified, but the two lists stay aligned because both are filled in the
     * same loop. Only the leaf flag is copied from the original record.
     */
    protected RecordSet createRecordSet(Map<String, RecordValue> map, Record record) {
        RecordSet recordSet = new RecordSet();
        List<String> attributes = new ArrayList();
        List<RecordValue> data = new ArrayList();
        for (Map.Entry<String, RecordValue> e : map.entrySet()) {
            attributes.add(e.getKey());
            data.add(e.getValue());
        }
        recordSet.setAttributes(attributes.toArray(new String[0]));
        Record changedRecord = new Record();
        changedRecord.setLeaf(record.isLeaf());
        changedRecord.setData(data.toArray(new RecordValue[0]));
        recordSet.setRecords(new Record[]{changedRecord});
        return recordSet;
    }

    public RecordSetConfig getConfig() {
        return config;
    }

    /**
     * When filtering is unsupported the callback is never invoked.
     */
    public void getFilterValues(String fieldName, AsyncCallback<RecordValue[]> callback) {
        if (rpc.isFilterSupported()) {
            rpc.getFilterValues(fieldName, callback);
        }
    }

    public boolean isFilterSupported() {
        return rpc.isFilterSupported();
    }

    /**
     * The server returns a key, and the callback gets the matching model only if it is already
     * loaded in the store. A failed search is reported as onSuccess(null), like a search with no
     * hit.
     */
    public void fastSearchRecord(String fieldname, String text, String selectedRecordKey, final AsyncCallback<Record> callback) {
        rpc.fastSearchRecord(fieldname, text, selectedRecordKey, new AsyncCallback<String>() {
            @Override
            public void onFailure(Throwable caught) {
                callback.onSuccess(null);
            }

            @Override
            public void onSuccess(String result) {
                if (!Strings.isNullOrEmpty(result) && treeStore.findModelWithKey(result) != null) {
                    callback.onSuccess(treeStore.findModelWithKey(result));
                } else {
                    callback.onSuccess(null);
                }
            }
        });
    }

    // Узел дерева записей
    private static class RecordTreeNode implements TreeNode<Record> {
        /**
         * Wraps one record; the node list is rebuilt from the record on each getChildren call.
         */
        private final Record record;

        RecordTreeNode(Record record) {
            this.record = record;
        }

        public List<? extends TreeNode<Record>> getChildren() {
            // Nodes are built on demand from getItems, and the result is null when there are no
            // items.
            return toTreeNodes(record.getItems());
        }

        public Record getData() {
            return record;
        }
    }
}
