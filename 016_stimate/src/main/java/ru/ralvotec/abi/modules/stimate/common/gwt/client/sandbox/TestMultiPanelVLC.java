/*
 * Shows a sandbox view that places a StimateMultiPanelContainer under a toolbar in a border
 * layout, driven by a document metadata tree built by hand in createMetadata. The constructor must
 * call initMPVLC before it puts the container in the center region and wires the first button,
 * because the field that holds the container is null until then. The first button asks the
 * container to show its scheme. The container's tab bar selection override writes a long text into
 * the label of one chosen item. Each panel's view is a LabelDetailView that shows the item's
 * object type.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.user.client.ui.IsWidget;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.LabelDetailView;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.BaseTableMetadataHierarchyItem;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.MultiPanelContainer;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.StimateMultiPanelContainer;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestMultiPanelVLC extends CompositeLayout {
    final AbiBorderLayoutContainer container = new AbiBorderLayoutContainer(true);
    final ToolBar toolBar = new ToolBar();
    final TextButton textButton1 = new TextButton("showDocScheme");
    final TextButton textButton2 = new TextButton("button2");

    /**
     * Set once by initMPVLC. The select handler reads it when the button is clicked, not when the
     * handler is registered, so the lambda always sees the built container.
     */
    private MultiPanelContainer multyPanelVerticalLayoutContainer;

    public TestMultiPanelVLC() {
        toolBar.add(textButton1);
        toolBar.add(textButton2);
        container.setNorthWidget(toolBar, new BorderLayoutContainer.BorderLayoutData(28));

        initMPVLC();

        container.setCenterWidget(multyPanelVerticalLayoutContainer);

        textButton1.addSelectHandler(e -> {
            multyPanelVerticalLayoutContainer.showScheme();
        });

        initWidget(container);

    }

    /**
     * Builds a fixed tree. The root "Type dm" has four children, d0 to d3. d0 gets 0d0 to 0d2, d1
     * gets 1d0 to 1d2, d2 stays without children, and d3 gets 3d0 and 3d1. Then 0d0 gets 00d0 and
     * 00d1, and 00d0 gets 000d0 and 000d1. The deepest path, root, d0, 0d0, 00d0, 000d0, lies four
     * levels below the root. Each object type is its caption prefixed by "Type ".
     */
    private DocumentMetadata createMetadata(){
        DocumentMetadata documentMetadata = new DocumentMetadata();
        documentMetadata.setObjType("Type dm");

        List<DocumentDetailMetadata> details = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            final DocumentDetailMetadata dm = new DocumentDetailMetadata();
            dm.setObjType("Type d" + i);
            dm.setCaption("d" + i);
            details.add(dm);
        }
        // The root's array is filled before the children get details of their own. This still
        // works because toArray copies references, so later setDetails calls on details.get(i)
        // change the same objects the root already holds.
        documentMetadata.setDetails(details.toArray(new DocumentDetailMetadata[0]));


        // parentDetail is reused as a cursor. Each block creates a fresh list, so no two parents
        // share a child array.
        DocumentDetailMetadata parentDetail = details.get(0);
        List<DocumentDetailMetadata> details2 = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            final DocumentDetailMetadata dm = new DocumentDetailMetadata();
            dm.setObjType("Type 0d" + i);
            dm.setCaption("0d" + i);
            details2.add( dm );
        }
        parentDetail.setDetails(details2.toArray(new DocumentDetailMetadata[0]));

        parentDetail = details.get(1);
        List<DocumentDetailMetadata> details3 = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            final DocumentDetailMetadata dm = new DocumentDetailMetadata();
            dm.setObjType("Type 1d" + i);
            dm.setCaption("1d" + i);
            details3.add( dm );
        }
        parentDetail.setDetails(details3.toArray(new DocumentDetailMetadata[0]));

        parentDetail = details.get(3);
        List<DocumentDetailMetadata> details4 = new ArrayList<>(2);
        for (int i = 0; i < 2; i++) {
            final DocumentDetailMetadata dm = new DocumentDetailMetadata();
            dm.setObjType("Type 3d" + i);
            dm.setCaption("3d" + i);
            details4.add(dm);
        }
        parentDetail.setDetails(details4.toArray(new DocumentDetailMetadata[0]));

        // details2.get(0) is 0d0, which is already inside d0's array, so giving it children adds a
        // third level to the tree without touching the root again.
        parentDetail = details2.get(0);
        List<DocumentDetailMetadata> details5 = new ArrayList<>(2);
        for (int i = 0; i < 2; i++) {
            final DocumentDetailMetadata dm = new DocumentDetailMetadata();
            dm.setObjType("Type 00d" + i);
            dm.setCaption("00d" + i);
            details5.add(dm);
        }
        parentDetail.setDetails(details5.toArray(new DocumentDetailMetadata[0]));

        parentDetail = details5.get(0);
        List<DocumentDetailMetadata> details6 = new ArrayList<>(2);
        for (int i = 0; i < 2; i++) {
            final DocumentDetailMetadata dm = new DocumentDetailMetadata();
            dm.setObjType("Type 000d" + i);
            dm.setCaption("000d" + i);
            details6.add(dm);
        }
        parentDetail.setDetails(details6.toArray(new DocumentDetailMetadata[0]));
        return documentMetadata;
    }

    private void initMPVLC(){
        // Each panel item becomes a LabelDetailView labelled with its base table metadata's object
        // type, for example "Type 0d1".
        final Function<BaseTableMetadataHierarchyItem, IsWidget> viewCreator = t -> new LabelDetailView(t.getBaseTableMetadata().getObjType());
        // The anonymous subclass only adds the selection override. The null second argument is
        // passed on as it is.
        multyPanelVerticalLayoutContainer = new StimateMultiPanelContainer(createMetadata(), null, viewCreator) {
            @Override
            protected void onTabBarSelectionChange(BaseTableMetadataHierarchyItem selectedItem) {
                // Only a selected item whose id equals "Type d1", the object type given to d1,
                // gets new text. Selecting any other item leaves every label unchanged. The text
                // is a single sentence repeated five times.
                if(selectedItem.getId().equals("Type d1")){
                    updateLabelText(selectedItem,
                            "The authentication library we are using (SecurityFilter) requires that its URLs do not contain the context path," +
                            "The authentication library we are using (SecurityFilter) requires that its URLs do not contain the context path," +
                            "The authentication library we are using (SecurityFilter) requires that its URLs do not contain the context path," +
                            "The authentication library we are using (SecurityFilter) requires that its URLs do not contain the context path," +
                            "The authentication library we are using (SecurityFilter) requires that its URLs do not contain the context path,");
                }
            }
        };
    }

}
