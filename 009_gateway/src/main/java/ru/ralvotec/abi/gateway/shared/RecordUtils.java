/*
 * Static helpers over Record trees, where each record's data and properties arrays line up by
 * position with an attribute array and child records sit in getItems. The expand methods rebuild
 * records onto a new attribute layout by name, merge folds a received record into an existing one,
 * copyOf makes a deep copy, and removeId drops a leading ID column; the expand methods, copyOf and
 * removeId also walk child records recursively. Other helpers read the ID column, evaluate lock
 * bits for editing and deletion, build field lists from grid metadata and parse numeric text.
 */
package ru.ralvotec.abi.gateway.shared;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.LockStatus;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueProperties;
import ru.ralvotec.common.shared.util.EnumUtils;
import ru.ralvotec.common.shared.util.Lists;

public class RecordUtils {

    private RecordUtils() {
    }

    /**
     * Expand record set
     *
     * @param recordSet recordSet
     * @param attributes attributes
     * @return RecordSet
     */
    public static RecordSet expandRecordSet(RecordSet recordSet, String[] attributes) {
        // With the same layout, the set is returned as-is after the given attribute array is
        // pushed into every record and descendant; otherwise a new set is built with records
        // remapped by name.
        if (Arrays.equals(recordSet.getAttributes(), attributes)) {
            setAttributes(recordSet.getRecords(), attributes);
            return recordSet;
        }
        RecordSet result = new RecordSet();
        result.setAttributes(attributes);
        result.setRecords(expandRecords(recordSet.getRecords(), recordSet.getAttributes(), attributes));
        return result;
    }

    /**
     * Works depth-first over children; null or empty arrays come back unchanged, and the same
     * array is returned so calls can be chained.
     */
    public static Record[] setAttributes(Record[] records, String[] attributes) {
        if (records != null && records.length > 0) {
            for (Record r : records) {
                r.setAttributes(attributes);
                setAttributes(r.getItems(), attributes);
            }
        }
        return records;
    }

    /**
     * Expand records
     *
     * @param records records
     * @param before before
     * @param after after
     * @return Record[]
     */
    public static Record[] expandRecords(Record[] records, String[] before, String[] after) {
        // Null input yields an empty array, not null. Each output record gets data, plus
        // properties only if the source had them, sized to after and filled by name below; e.g.
        // before [ID, NAME] and after [ID, CODE, NAME] give data [id, empty value, name].
        if (records == null) {
            return new Record[0];
        }
        List<Record> results = new ArrayList<Record>(records.length);
        for (Record beforeRecord : records) {
            boolean hasProperties = beforeRecord.getProperties() != null;
            Record afterRecord = new Record();
            afterRecord.setAttributes(after);
            afterRecord.setData(new RecordValue[after.length]);
            if (hasProperties) {
                afterRecord.setProperties(new RecordValueProperties[after.length]);
            }
            if (beforeRecord.getItems() != null) {
                afterRecord.setItems(expandRecords(beforeRecord.getItems(), before, after));
            }
            afterRecord.setLeaf(beforeRecord.isLeaf());
            afterRecord.setTitle(beforeRecord.getTitle());
            afterRecord.setLoaded(beforeRecord.isLoaded());
            afterRecord.setText(beforeRecord.getText());
            afterRecord.setLockStatus(beforeRecord.getLockStatus());
            afterRecord.setIndex(beforeRecord.getIndex());
            afterRecord.setRecordTitle(beforeRecord.getRecordTitle());
            afterRecord.setState(beforeRecord.getState());
            afterRecord.setLevel(beforeRecord.getLevel());
            afterRecord.setUpdateStatus(beforeRecord.getUpdateStatus());
            afterRecord.setHidden(beforeRecord.isHidden());
            afterRecord.setNewRecord(beforeRecord.isNewRecord());

            // The source record is reset to the before layout ahead of the name lookups below, so
            // its own attribute array is changed as a side effect.
            beforeRecord.setAttributes(before);
            for (String attr : after) {
                if (beforeRecord.hasAttribute(attr)) {
                    afterRecord.set(attr, beforeRecord.get(attr));
                    if (hasProperties) {
                        afterRecord.setProperty(attr, beforeRecord.getProperty(attr));
                    }
                } else {
                    afterRecord.set(attr, new RecordValue());
                    if (hasProperties) {
                        // Columns absent from the old layout get properties with state 0.
                        afterRecord.setProperty(attr, new RecordValueProperties(0));
                    }
                }
            }
            results.add(afterRecord);
        }
        return results.toArray(new Record[0]);
    }

    /**
     * Merge records
     *
     * @param from from
     * @param fromAttrs fromAttrs
     * @param to to
     * @param toAttrs toAttrs
     */
    public static void merge(Record from, String[] fromAttrs, Record to, String[] toAttrs) {
        // An unloaded target takes the source's data, properties, items and attribute list
        // wholesale and becomes loaded, with no column matching. Leaf and hidden flags are left
        // untouched in both branches.
        if (!to.isLoaded()) {
            to.setLockStatus(from.getLockStatus());
            to.setItems(from.getItems());
            to.setProperties(from.getProperties());
            to.setTitle(from.getTitle());
            to.setData(from.getData());
            to.setLoaded(true);
            to.setNewRecord(from.isNewRecord());
            to.setAttributes(fromAttrs);
            to.setText(from.getText());
            to.setLevel(from.getLevel());
            to.setRecordTitle(from.getRecordTitle());
            to.setState(from.getState());
            to.setIndex(from.getIndex());
            return;
        }

        if (!Objects.equals(from.getTitle(), to.getTitle())) {
            to.setTitle(from.getTitle());
        }
        if (!Objects.equals(from.getText(), to.getText())) {
            to.setText(from.getText());
        }
        to.setLockStatus(from.getLockStatus());
        to.setNewRecord(from.isNewRecord());
        to.setLevel(from.getLevel());
        to.setRecordTitle(from.getRecordTitle());
        to.setState(from.getState());
        to.setIndex(from.getIndex());

        List<String> toAttrsList = Arrays.asList(toAttrs);
        // Each source column is looked up by name in toAttrs. Columns missing there are skipped,
        // and target columns missing from fromAttrs keep their values; e.g. fromAttrs [ID, NAME]
        // and toAttrs [NAME, ID, CODE] copy index 1 to 0 and 0 to 1, leaving CODE.
        for (int i = 0; i < fromAttrs.length; i++) {
            int toIdx = toAttrsList.indexOf(fromAttrs[i]);
            if (toIdx != -1) {
                RecordValue fromValue = from.getData()[i];
                RecordValue toValue = to.getData()[toIdx];
                // Properties move only when both records carry a properties array, and they are
                // copied even when the value is unchanged.
                if (to.getProperties() != null && from.getProperties() != null) {
                    to.getProperties()[toIdx] = from.getProperties()[i];
                }
                // A differing value is replaced by a new RecordValue built from id and text, or by
                // an empty one for a null source; equal values leave the target object in place.
                if (!Objects.equals(fromValue, toValue)) {
                    to.getData()[toIdx] = fromValue != null
                            ? new RecordValue(fromValue.getId(), fromValue.getText())
                            : new RecordValue();
                }
            }
        }
    }

    /**
     * Gets a Stimate field value by a Stimate table column name.
     * 
     * @param record record
     * @param fieldName fieldName
     * @param columns columns
     * @return RecordValue
     */
    public static RecordValue getRecordValueByFieldName(Record record, String fieldName, String[] columns) {
        // Only positions present in both arrays are scanned, so an unknown name or one beyond the
        // data length yields null; the first matching column wins.
        int length = Math.min(columns.length, record.getData().length);
        for (int i = 0; i < length; i++) {
            if (Objects.equals(fieldName, columns[i])) {
                return record.getData()[i];
            }
        }
        return null;
    }

    public static RecordSet generateRecodSet(String source) {
        // Null or empty text gives an empty set whose record and attribute arrays are empty, not
        // null.
        if (Strings.isNullOrEmpty(source)) {
            RecordSet rs = new RecordSet();
            rs.setRecords(new Record[0]);
            rs.setAttributes(new String[0]);
            return rs;
        }
        String[] attributes = new String[] {"ID"};

        // Tokens are not trimmed, and String.split drops trailing empty tokens, so "5,7," gives
        // two records while "5,,7" gives three. Each token becomes an unloaded one-column ID
        // record with an empty id and the token as its text.
        String[] ids = source.split(",");

        Record[] records = new Record[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Record r = new Record();
            r.setAttributes(attributes);
            RecordValue[] value = new RecordValue[1];
            value[0] = new RecordValue("", ids[i]);
            r.setData(value);
            r.setLoaded(false);
            records[i] = r;
        }
        RecordSet result = new RecordSet();
        result.setRecords(records);
        result.setAttributes(attributes);
        return result;
    }

    /**
     * Only top-level records are updated; child items keep their flags, and the same holds for the
     * new-record setter below.
     */
    public static void setRecodSetLoaded(RecordSet recordSet, boolean loaded) {
        for (int i = 0; i < recordSet.getRecords().length; i++) {
            recordSet.getRecords()[i].setLoaded(loaded);
        }
    }

    public static void setRecodSetNewRecord(RecordSet recordSet, boolean newRecord) {
        for (int i = 0; i < recordSet.getRecords().length; i++) {
            recordSet.getRecords()[i].setNewRecord(newRecord);
        }
    }

    /**
     * The ID position comes from recordFields, not from the record's own attributes, so that array
     * must match the record's data layout.
     */
    public static String getRecordId(Record record, String[] recordFields) {
        return record.getData()[Lists.indexOf("ID", recordFields)].getText(); // record
                                                                               // id
    }

    public static RecordValue getRecordIdAsRecordValue(Record record, String[] recordFields) {
        return record.getData()[Lists.indexOf("ID", recordFields)]; // record id
    }

    /**
     * A cell-level property overrides the record unless it is absent or set to inherit; in those
     * cases the record's noEdit bit decides.
     */
    public static boolean isLockedCell(Record record, StimateFieldMetadata metadata) {
        boolean isLocked = false;
        RecordValueProperties rvp = record.getProperty(metadata.getFieldName());
        if (rvp != null && rvp.getState() != LockStatus.RecordValue.inherit.ordinal()) {
            // Any state other than unlocked counts as locked; inherit defers to the record.
            isLocked = rvp.getState() != LockStatus.RecordValue.unlocked.ordinal();
        } else {
            isLocked = !canEdit(record);
        }
        return isLocked;
    }

    public static boolean canEdit(Record record) {
        Integer lockStatus;
        // A null lock status means no restriction; otherwise the noEdit bit decides, and canDelete
        // applies the same rule to noDelete.
        if ((lockStatus = record.getLockStatus()) != null) {
            return !EnumUtils.checkBit(LockStatus.Record.noEdit, lockStatus);
        }
        return true;
    }

    public static boolean canDelete(Record record) {
        Integer lockStatus;
        if ((lockStatus = record.getLockStatus()) != null) {
            return !EnumUtils.checkBit(LockStatus.Record.noDelete, lockStatus);
        }
        return true;
    }

    /**
     * Values, properties and children become new objects, null slots stay null, and only the state
     * of each properties entry is carried over. The attribute array is passed on as the same
     * reference, and the record title and update status are not copied.
     */
    public static Record copyOf(Record record) {
        Preconditions.checkNotNull(record);
        Record result = new Record();
        result.setLoaded(record.isLoaded());
        result.setLeaf(record.isLeaf());
        result.setLockStatus(record.getLockStatus());
        result.setTitle(record.getTitle());
        result.setAttributes(record.getAttributes());
        result.setText(record.getText());
        result.setIndex(record.getIndex());
        result.setState(record.getState());
        result.setLevel(record.getLevel());
        result.setNewRecord(record.isNewRecord());
        result.setHidden(record.isHidden());

        if (record.getData() != null) {
            result.setData(new RecordValue[record.getData().length]);
            for (int i = 0; i < record.getData().length; i++) {
                RecordValue recordValue = record.getData()[i];
                if (recordValue != null) {
                    result.getData()[i] = new RecordValue(recordValue.getId(), recordValue.getText());
                }
            }
        }

        if (record.getItems() != null) {
            result.setItems(new Record[record.getItems().length]);
            for (int i = 0; i < record.getItems().length; i++) {
                Record item = record.getItems()[i];
                if (item != null) {
                    result.getItems()[i] = copyOf(item);// set recursively
                }
            }
        }

        if (record.getProperties() != null) {
            result.setProperties(new RecordValueProperties[record.getProperties().length]);
            for (int i = 0; i < record.getProperties().length; i++) {
                RecordValueProperties recordProperties = record.getProperties()[i];
                if (recordProperties != null) {
                    result.getProperties()[i] = new RecordValueProperties(recordProperties.getState());
                }
            }
        }

        return result;
    }

    /**
     * Caller-given fields come first in their order, duplicates included, followed by each grid
     * column name not yet present; e.g. fields [ID, NAME] with columns NAME and CODE give [ID,
     * NAME, CODE]. Null fields yields grid columns only.
     */
    public static String[] getRecordFields(GridMetadata metadata, String[] fields) {
        List<String> result = new ArrayList<String>();
        if (fields != null) {
            result.addAll(Arrays.asList(fields));
        }
        for (ColumnMetadata columnMetadata : metadata.getColumns()) {
            // IF Grid Field is not present in already data fields
            if (result.indexOf(columnMetadata.getFieldName()) == -1) {
                // then add this field
                result.add(columnMetadata.getFieldName());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public static String[] getRecordFields(BaseTableMetadata<?> documentMetadata) {
        return getRecordFields(documentMetadata.getGrid(), documentMetadata.getFields());
    }

    /**
     * The index is taken in the combined layout from getRecordFields, so it matches data positions
     * only for records laid out that way.
     */
    public static int indexOfAttribute(GridMetadata metadata, String[] fields, String attributeId) {
        Preconditions.checkNotNull(metadata);
        Preconditions.checkNotNull(fields);
        Preconditions.checkNotNull(attributeId);
        return Lists.indexOf(attributeId, getRecordFields(metadata, fields));
    }

    public static int indexOfAttribute(BaseTableMetadata<?> metadata, String attributeId) {
        Preconditions.checkNotNull(metadata);
        return indexOfAttribute(metadata.getGrid(), metadata.getFields(), attributeId);
    }

    public static Collection<String> getIds(Collection<Record> records) {
        // Collections2.transform returns a lazy view, so ids are read on each access and follow
        // later changes to the source collection.
        return Collections2.transform(records, e -> e.getRecordId());
    }

    /**
     * Works in place and only when ID is the first attribute: the set, its records and their
     * children all lose their first data and properties slot. E.g. attributes [ID, A, B] become
     * [A, B] and data [id, a, b] becomes [a, b]. Null or empty attributes leave the set unchanged.
     */
    public static RecordSet removeId(RecordSet recordSet) {
        String[] attributes = recordSet.getAttributes();

        if (Lists.isNullOrEmpty(attributes)) {
            return recordSet;
        }
        int attrCount = attributes.length;
        if ("ID".equals(attributes[0])) {
            recordSet.setAttributes(Arrays.copyOfRange(attributes, 1, attrCount));
            Record[] records = recordSet.getRecords();
            int recordCount = records.length;
            for (int i = 0; i < recordCount; i++) {
                cutRecord(records[i], attrCount);
            }
        }
        return recordSet;
    }

    /**
     * Spaces are removed and a comma becomes the decimal point, so "1 234,5" parses as 1234.5.
     * Null or empty text gives zero, and other unparseable text throws NumberFormatException.
     */
    public static BigDecimal getTextAsBigDecimal(Record r, String attributeId) throws NumberFormatException {
        String str = r.getText(attributeId);
        if (!Strings.isNullOrEmpty(str)) {
            return new BigDecimal(str.replace(" ", "").replace(",", "."));
        }
        return BigDecimal.ZERO;
    }

    private static void cutRecord(Record record, int attrCount) {
        // The set-level attribute count bounds the copy, so Arrays.copyOfRange pads a shorter data
        // array with nulls and truncates a longer one.
        record.setData(Arrays.copyOfRange(record.getData(), 1, attrCount));
        if (record.getProperties() != null) {
            record.setProperties(Arrays.copyOfRange(record.getProperties(), 1, attrCount));
        }
        // Recall for children Record
        if (record.getItems() != null && record.getItems().length > 0) {
            int recordCount = record.getItems().length;
            for (int i = 0; i < recordCount; i++) {
                cutRecord(record.getItems()[i], attrCount);
            }
        }
    }

}
