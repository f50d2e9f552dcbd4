/*
 * Provides static helpers that pull values out of a binary response object: merged attribute maps,
 * id/text record arrays built from child nodes or raw attributes, and single attribute strings.
 * Each helper first moves to a sub-object when a non-empty path is given, and otherwise works on
 * the object passed in. The class has no state and cannot be instantiated.
 */
package ru.ralvotec.abi.gateway.impl.com.common;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class ComGatewayHelper {

    public static HashMap<String, String> getHashMapFromDistinctAttributes(
            final String paths,
            final StimateBinaryResponseObject so) {
        // A null or empty paths string returns all distinct attributes of the root node.
        if (Strings.isNullOrEmpty(paths)) {
            return new HashMap<>(so.getNode().getDistinctAttributes());
        }
        HashMap<String, String> result = new HashMap<>();
        // Paths are split on ";" and deduplicated. Later putAll calls overwrite earlier ones and
        // set order is unspecified, so when two paths share an attribute name, which value wins is
        // not fixed.
        for (String path : Sets.newHashSet(paths.split(";"))) {
            // An empty segment, as in ";a", merges the root node's attributes along with those at
            // a.
            if (Strings.isNullOrEmpty(path)) {
                result.putAll(so.getNode().getDistinctAttributes());
                continue;
            }
            StimateBinaryResponseObject soByPath = so.object(path);
            // Paths that do not exist are skipped without error.
            if (soByPath.exists()) {
                result.putAll(soByPath.getNode().getDistinctAttributes());
            }
        }
        return result;
    }

    // Builds id/text pairs from the child nodes at the given path
    public static RecordValue[] getRecordValuesFromArray(
            final StimateBinaryResponseObject so,
            final String path,
            final String textAttribute,
            final String idAttribute
    ) {
        // Empty attribute names fall back to "ID" and "Text".
        StimateBinaryResponseObject soByPath = so;
        if (!Strings.isNullOrEmpty(path)) {
            soByPath = so.object(path);
        }
        List<RecordValue> result = new ArrayList<>(0);
        // A missing path gives an empty array, not null.
        if (soByPath.exists()) {
            soByPath.getNode().getNodes().forEach(n ->
                    result.add(new RecordValue(
                            n.getAttributeFirstValue(Strings.isNullOrEmpty(idAttribute) ? "ID" : idAttribute),
                            n.getAttributeFirstValue(Strings.isNullOrEmpty(textAttribute) ? "Text" : textAttribute)
                    ))
            );
        }
        return result.toArray(new RecordValue[0]);
    }

    // Builds records from the raw attributes of the node: the numeric value becomes the id, the key the text
    public static RecordValue[] getRecordValuesFromRawAttributes(
            final StimateBinaryResponseObject stimateBinaryResponseObject,
            final String path) {
        StimateBinaryResponseObject so = stimateBinaryResponseObject;
        if (!Strings.isNullOrEmpty(path)) {
            so = stimateBinaryResponseObject.object(path);
        }
        if (so.exists()) {
            List<RecordValue> recordValues = new ArrayList<>();
            so.getNode().getRawAttributes()
                    .forEach(rawAttr -> recordValues
                            .add(new RecordValue(
                                    Strings.isNullOrEmpty(rawAttr.getKey()) ? null : rawAttr.getValue().toString(),
                                    rawAttr.getKey()
                            )));
            return recordValues.toArray(new RecordValue[0]);
        }
        // Unlike getRecordValuesFromArray, a missing path here yields null.
        return null;
    }

    public static String getStringFromAttribute(
            final StimateBinaryResponseObject so,
            final String path,
            final String attribute
    ) {
        StimateBinaryResponseObject soByPath = so;
        if (!Strings.isNullOrEmpty(path)) {
            soByPath = so.object(path);
        }
        // Returns null when the path does not exist.
        return soByPath.exists() ? soByPath.getNode().getAttributeFirstValue(attribute) : null;
    }

    private ComGatewayHelper() {
        //private constructor for prevent instantiate
    }

}
