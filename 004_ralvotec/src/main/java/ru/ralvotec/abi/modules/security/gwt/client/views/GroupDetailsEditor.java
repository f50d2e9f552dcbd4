/*
 * A widget contract for editing an existing group. It takes a GroupSummary, gives a label through
 * getDescription, deletes through removeGroup, and raises add, delete and save events that carry a
 * GroupSummary.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.user.client.ui.IsWidget;

import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.common.gwt.client.events.HasAddEventHandlers;
import ru.ralvotec.common.gwt.client.events.HasDeleteEventHandlers;
import ru.ralvotec.common.gwt.client.events.HasSaveEventHandlers;

public interface GroupDetailsEditor extends IsWidget,
        HasAddEventHandlers<GroupSummary>,
        HasDeleteEventHandlers<GroupSummary>,
        HasSaveEventHandlers<GroupSummary>{
    void setValue(GroupSummary role);

    String getDescription();


    void removeGroup();
}
