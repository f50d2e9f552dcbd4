/*
 * Selection model whose select and focus hooks do nothing; MultiRecordSetView returns it from
 * getSelectionModel and uses it as the source of the events it fires.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview;

import com.sencha.gxt.widget.core.client.selection.AbstractStoreSelectionModel;

import ru.ralvotec.abi.gateway.refbook.model.Record;

/**
 * For using in MultiRecordSetView
 *
 */
public class LogicSelectionModel extends AbstractStoreSelectionModel<Record> {

    @Override
    protected void onSelectChange(Record model, boolean select) {

    }

    @Override
    protected void onLastFocusChanged(Record oldFocused, Record newFocused) {

    }
}
