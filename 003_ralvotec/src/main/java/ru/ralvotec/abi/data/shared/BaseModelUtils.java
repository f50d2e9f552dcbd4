/*
 * Collects the ids of a list of models, in list order, either as an array or as a list; a null
 * list yields an empty result.
 */
package ru.ralvotec.abi.data.shared;

import com.google.common.collect.FluentIterable;

import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.data.model.BaseModel;

public class BaseModelUtils {

    public static <T extends BaseModel> Integer[] idsArrayOf (List<T> models) {
        if (models == null) {
            return new Integer[] {};
        } else {
            // Guava's toList builds an immutable list that rejects nulls, so a model with a null
            // id throws NullPointerException here and in idsOf.
            return FluentIterable.from(models).transform(model -> model.getId()).toList().toArray(new Integer[] {});
        }
    }

    public static <T extends BaseModel> List<Integer> idsOf (List<T> models) {
        if (models == null) {
            return Collections.emptyList();
        } else {
            return FluentIterable.from(models).transform(model -> model.getId()).toList();
        }
    }

}
