/*
 * A widget contract for a group form that reports saves as a GroupSummary. It receives either a
 * full GroupEntity or a summary, and gives a label.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.user.client.ui.IsWidget;

import ru.ralvotec.abi.modules.security.model.GroupEntity;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.common.gwt.client.events.HasSaveEventHandlers;

public interface GroupDetailsForm extends IsWidget,
        HasSaveEventHandlers<GroupSummary> {
    void onGroupSelected(GroupEntity role);

    void setValue(GroupSummary role);

    String getDescription();
}
