/*
 * Lets the user create a group by first choosing its kind. It collects the group form offered by
 * each security extension, stacks the forms in a card layout, and builds one radio button per
 * form. Choosing a radio brings its form to the front. Save events from any of the forms are fired
 * again from this view, so listeners only need to register here.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.common.gwt.client.widgets.form.Radio;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtension;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtensions;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;

class GroupCreateView extends CompositeLayout
        implements AfterSaveEvent.HasAfterSaveEventHandlers<GroupSummary>, AfterSaveEvent.AfterSaveEventHandler<GroupSummary> {
    private SecurityClientExtensions extensions = ServicesRegistry.get(Extensions.class).group(SecurityClientExtensions.class);

    private CardLayoutContainer editorsContainer;

    GroupCreateView() {
        // Extensions that return no form are dropped. The remaining forms keep the order of
        // getSecurityExtensions.
        List<GroupDetailsForm> editors = FluentIterable.from(extensions.getSecurityExtensions()).transform(SecurityClientExtension::getGroupDetailsForm).filter(Predicates.notNull()).toList();
        editorsContainer = new CardLayoutContainer();
        List<Radio> types = new ArrayList<>();
        for (GroupDetailsForm editor : editors) {
            // This view listens to every form's save event so it can re-fire it.
            editor.addAfterSaveHandler(this);
            editorsContainer.add(editor);

            Radio radio = new Radio(editor.getDescription());
            // types is empty only on the first pass, so only the first radio starts checked. With
            // three forms, for example, the values are true, false, false.
            radio.setValue(types.isEmpty());
            // Each radio keeps its form under the key "editor" for onTypeChanged to read.
            radio.setData("editor", editor);
            types.add(radio);
        }
        // Shows the first card so that it matches the radio that starts checked.
        editorsContainer.setActiveWidget(editorsContainer.getWidget(0));

        FormWidget form = UI.form().labelWidth(200)
                .radios("Выберите тип группы", types.toArray(new Radio[0]))
                .onChange(this::onTypeChanged)
                .widget(editorsContainer)
                .build();

        initWidget(form);

    }


    private void onTypeChanged(ValueChangeEvent<HasValue<Boolean>> e) {
        Object source = e.getSource();
        // Events whose source is not a Radio are ignored.
        if (!(source instanceof Radio)) return;

        editorsContainer.setActiveWidget((Widget) ((Radio) source).getData("editor"));
    }

    @Override
    public HandlerRegistration addAfterSaveHandler(AfterSaveEvent.AfterSaveEventHandler<GroupSummary> handler) {
        // Handlers are registered on this widget, which is where onAfterSave fires.
        return this.addHandler(handler, AfterSaveEvent.TYPE);
    }

    @Override
    public void onAfterSave(AfterSaveEvent<GroupSummary> event) {
        // Fires the inner form's item again with this view as the source.
        AfterSaveEvent.fire(this, event.getItem());
    }
}
