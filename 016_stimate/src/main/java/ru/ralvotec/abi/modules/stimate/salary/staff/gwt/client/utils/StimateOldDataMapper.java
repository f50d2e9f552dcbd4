/*
 * Maps between client-side Record rows and the flat named parameters of the older request and
 * response format. Fields are registered once through chained addField calls. They are then used
 * to build records from a StimateIntermediateResponseParameter, to merge fresh response data into
 * them, and to fill an RpcRequest for Post or Delete. A field is plain text, an id and text pair
 * exposed under one common attribute name, or handled by a ValueConverter. Record attributes that
 * were never registered are skipped in every direction.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.utils;

import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class StimateOldDataMapper {

    /**
     * Skips nulls, so a null entry in the modified-field set never reaches the joined string.
     */
    private static final Joiner JOINER_COMMA = Joiner.on(",").skipNulls();
    /**
     * Keyed by record attribute name: the text field name for plain items and the common name for
     * pairs. Registering the same key again replaces the earlier item.
     */
    private final Map<String, Item> map;
    /**
     * Keyed by Item identity, because Item does not override equals or hashCode. Only items added
     * together with a converter appear here.
     */
    private final Map<Item, ValueConverter> converters;

    public StimateOldDataMapper() {
        map = new HashMap<String, Item>(0);
        converters = new HashMap<Item, ValueConverter>(0);
    }

    /**
     * Plain field: not required, no default.
     */
    public StimateOldDataMapper addField(String textFieldName) {
        map.put(textFieldName, new Item(textFieldName));
        return this;
    }

    public StimateOldDataMapper addField(String textFieldName, boolean required, String defaultValue) {
        map.put(textFieldName, new Item(textFieldName, required, defaultValue));
        return this;
    }

    /**
     * The record holds one RecordValue under commonFieldname, while requests and responses use the
     * separate idFieldname and textFieldname parameters.
     */
    public StimateOldDataMapper addField(String commonFieldname, String idFieldname, String textFieldname,
                                         boolean required, String defaultValue) {
        map.put(commonFieldname, new Item(commonFieldname, idFieldname, textFieldname, required, defaultValue));
        return this;
    }

    /**
     * The converter then handles both reading and writing of this field, and merge leaves the
     * field untouched.
     */
    public StimateOldDataMapper addField(String textFieldName, ValueConverter valueConverter) {
        Item item = new Item(textFieldName);
        map.put(textFieldName, item);
        converters.put(item, valueConverter);
        return this;
    }

    /**
     * An empty change map means every value comes from the record itself and no ModifiedFields
     * parameter is added.
     */
    public RpcRequest buildDeleteRequestParams(RpcRequest request,
                                               Record record) {
        return buildRequestParams(request, Collections.<String, RecordValue>emptyMap(),
                record, "Delete");
    }

    public RpcRequest buildPostRequestParams(RpcRequest request,
                                      Map<String, RecordValue> changes,
                                      Record record) {
        return buildRequestParams(request, changes, record, "Post");
    }

    /**
     * Produces one value per attribute, in attribute order. Unregistered attributes become null
     * entries, and index is stored on the record unchanged.
     */
    public Record buildRecord(String[] attributes, StimateIntermediateResponseParameter sirp, int index) {
        Record r = new Record();
        int size = attributes.length;
        RecordValue[] data = new RecordValue[size];
        for (int i = 0; i < size; i++) {
            data[i] = createRecordValue(attributes[i], sirp);
        }
        r.setData(data);
        r.setAttributes(attributes);
        r.setIndex(index);
        return r;
    }

    /**
     * Данный метод переносит в Record данные из
     * StimateIntermediateResponseParameter, соответствующие
     * записи. Поля с конвертерами не переносятся.
     */
    public Record merge(Record record, StimateIntermediateResponseParameter newData) {
        Map<String, StimateIntermediateResponseParameter> dataMap = newData.asMap();
        for (String attribute : record.getAttributes()) {
            Item item = map.get(attribute);
            // Only registered fields without a converter are refreshed.
            if (item != null && true != converters.containsKey(item)) {
                if (item.hasCommonFieldname()) {
                    // A pair is updated only when both its id and text parameters are present; if
                    // either is missing, the old value stays.
                    boolean cifn = dataMap.containsKey(item.getIdFieldname()), ctfn = dataMap.containsKey(item.getTextFieldname());
                    if (cifn && ctfn) {
                        record.set(attribute,
                                new RecordValue(dataMap.get(item.getIdFieldname()).asString(),
                                        dataMap.get(item.getTextFieldname()).asString())
                        );
                    }
                } else {
                    boolean ctfn = dataMap.containsKey(item.getTextFieldname());
                    if (ctfn) {
                        // Plain fields carry a null id.
                        record.set(attribute, new RecordValue(null, dataMap.get(item.getTextFieldname()).asString()));
                    }
                }
            }
        }
        return record;
    }

    /**
     * Adds one or two parameters per registered attribute, then ModifiedFields and Operation, and
     * returns the same request object it was given.
     */
    private RpcRequest buildRequestParams(RpcRequest request,
                                          Map<String, RecordValue> changes,
                                          Record record,
                                          String operation) {
        // Copied so the renaming below does not touch the caller's map. Example: a change on Dept,
        // registered as a pair of DeptId and DeptName, makes ModifiedFields hold DeptId and
        // DeptName instead of Dept, joined in no fixed order.
        Set<String> modifiedFields = new HashSet<>(changes.keySet());
        for (String attribute : record.getAttributes()) {
            Item item = map.get(attribute);
            if (item != null) {
                String textFieldname = item.getTextFieldname();
                // The converter's string is sent as is and skips the required-default check.
                if (converters.containsKey(item)) {
                    request.addParameter(textFieldname,
                            converters.get(item)
                                    .getRequestValue(textFieldname, record, changes));
                } else if (item.hasCommonFieldname()) {
                    String commonFieldname = item.getCommonFieldname();
                    if (modifiedFields.contains(commonFieldname)) {
                        modifiedFields.remove(commonFieldname);
                        modifiedFields.add(item.getIdFieldname());
                        modifiedFields.add(textFieldname);
                    }
                    // Only the id falls back to the default when missing; the text of a pair is
                    // sent even when it is null.
                    request.addParameter(item.getIdFieldname(), checkRequired(item, getIdValue(commonFieldname, record, changes)))
                            .addParameter(textFieldname, getTextValue(commonFieldname, record, changes));
                } else {
                    request.addParameter(textFieldname, checkRequired(item, getTextValue(textFieldname, record, changes)));
                }
            }
        }
        // Changed keys that match no registered pair keep their own names in the set and are sent
        // too.
        if (!modifiedFields.isEmpty()) {
            request.addParameter("ModifiedFields", JOINER_COMMA.join(modifiedFields));
        }
        request.addParameter("Operation", operation);
        return request;
    }

    /**
     * Substitutes the default only for a required field whose value is null; an empty string
     * passes through unchanged.
     */
    private String checkRequired(Item item, String value) {
        if (item.isRequired() && value == null) {
            return item.getDefaultValue();
        }
        return value;
    }

    private RecordValue createRecordValue(String attribute, StimateIntermediateResponseParameter sirp) {
        Item item = map.get(attribute);
        if (item != null) {
            if (converters.containsKey(item)) {
                return converters.get(item).getRecordValue(attribute, sirp);
            } else {
                return new RecordValue(
                        item.hasCommonFieldname() ? sirp.asString(item.getIdFieldname()) : null,
                        sirp.asString(item.getTextFieldname())
                );
            }
        }
        // Unregistered attribute: the record gets a null cell.
        return null;
    }

    /**
     * Two-way conversion for a single field: getRecordValue builds the cell from a response, and
     * getRequestValue produces the request parameter from the record and pending changes.
     */
    public interface ValueConverter {
        RecordValue getRecordValue(String attribute, StimateIntermediateResponseParameter sirp);
        String getRequestValue(String fieldname, Record r, Map<String, RecordValue> changes);
    }

    /**
     * A key present in changes wins even when its value is null, which sends null. Only absent
     * keys fall back to the record's current id.
     */
    private String getIdValue(String fieldname, Record r, Map<String, RecordValue> changes) {
        if (changes.containsKey(fieldname)) {
            RecordValue rv = changes.get(fieldname);
            return rv != null ? rv.getId() : null;
        }
        return r.getId(fieldname);
    }

    /**
     * Same precedence as getIdValue, applied to the text part.
     */
    private String getTextValue(String fieldname, Record r, Map<String, RecordValue> changes) {
        if (changes.containsKey(fieldname)) {
            RecordValue rv = changes.get(fieldname);
            if (rv != null) {
                return rv.getText();
            } else {
                return null;
            }
        } else {
            return r.getText(fieldname);
        }
    }

    /**
     * Immutable description of one registered field. commonFieldname is null for plain fields,
     * which is what hasCommonFieldname tests. It is a non-static inner class, so each instance
     * keeps a reference to its mapper.
     */
    public class Item {

        private final String commonFieldname, idFieldname, textFieldname;
        private final boolean required;
        private final String defaultValue;

        public Item(String textFieldname) {
            this(textFieldname, false, null);
        }

        public Item(String textFieldname, boolean required, String defaultValue) {
            this(null, null, textFieldname, required, defaultValue);
        }

        public Item(String commonFieldname, String idFieldname, String textFieldname,
                    boolean required, String defaultValue) {
            this.commonFieldname = commonFieldname;
            this.idFieldname = idFieldname;
            this.textFieldname = textFieldname;
            this.required = required;
            this.defaultValue = defaultValue;
        }

        public String getCommonFieldname() {
            return commonFieldname;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public String getIdFieldname() {
            return idFieldname;
        }

        public String getTextFieldname() {
            return textFieldname;
        }

        public boolean hasCommonFieldname() {
            return commonFieldname != null;
        }

        public boolean isRequired() {
            return required;
        }

    }

}
