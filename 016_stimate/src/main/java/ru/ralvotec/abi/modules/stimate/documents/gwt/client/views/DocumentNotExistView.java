/*
 * Provides a selectable view with a fixed 250 by 150 size that only shows a centered "document
 * does not exist" label.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;

public class DocumentNotExistView implements SelectableView.IsSelectableView {
    private final HBoxLayoutContainer container = new HBoxLayoutContainer(HBoxLayoutContainer.HBoxLayoutAlign.MIDDLE);
    public DocumentNotExistView() {
        container.setPack(BoxLayoutContainer.BoxLayoutPack.CENTER);
        container.add(new Label("Документ не существует."));
    }

    /**
     * dialogMetadata is not read. Every call returns a new wrapper around the same container built
     * in the constructor.
     */
    @Override
    public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
        SelectableView sv = new SelectableView() {
            @Override
            public Widget asWidget() {
                return container;
            }

            @Override
            public Size getSize() {
                return new Size(250, 150);
            }

        };
        return sv;
    }

}
