/*
 * Labels Boolean values as Russian yes (да) or no (нет); null counts as no.
 */
package ru.ralvotec.abi.common.gwt.client.data;

import com.sencha.gxt.data.shared.LabelProvider;

public class BooleanLabelProvider implements LabelProvider<Boolean> {
    @Override
    public String getLabel(Boolean item) {
        return (item == null || !item ? "нет" : "да");
    }
}
