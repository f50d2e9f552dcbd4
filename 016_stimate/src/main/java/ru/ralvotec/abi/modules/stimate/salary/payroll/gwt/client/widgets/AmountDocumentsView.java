/*
 * Shows document types in a fixed-width list on the left and, on the right, a DocumentsView for
 * the type chosen there. The list is filled through a ListLoader, either from a proxy passed to
 * the constructor or from "SelectDocument" entries in the dialog metadata. Choosing a list item
 * rebuilds the right-hand documents view for that type. createSelectableView stores the metadata
 * and builds the delegate it returns. Each new documents view is then plugged into that delegate,
 * while the delegate's widget stays this whole composite.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.data.client.loader.RpcProxy;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.loader.ListLoadConfig;
import com.sencha.gxt.data.shared.loader.ListLoadResult;
import com.sencha.gxt.data.shared.loader.ListLoadResultBean;
import com.sencha.gxt.data.shared.loader.ListLoader;
import com.sencha.gxt.data.shared.loader.LoadEvent;
import com.sencha.gxt.theme.base.client.listview.ListViewCustomAppearance;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordValueProperties;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableViewGridCardDelegate;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentViewSettingsBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.resources.ListViewResources;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.resources.ListViewStyle;

public class AmountDocumentsView extends CompositeLayout implements SelectableView.IsSelectableView {

    private static final ListViewResources LIST_VIEW_RESOURCES = ListViewResources.INSTANCE;
    private static final ListViewStyle LIST_VIEW_STYLE = LIST_VIEW_RESOURCES.css();
    /**
     * Each item is wrapped in a div carrying the item class, and the same class forms the selector
     * the list view uses to find item elements; the other two classes mark hover and selection.
     */
    final ListViewCustomAppearance<RecordValue> appearance = new ListViewCustomAppearance<RecordValue>(
            "." + LIST_VIEW_STYLE.item(),
            LIST_VIEW_STYLE.over(),
            LIST_VIEW_STYLE.select()
    ) {
        @Override
        public void renderItem(SafeHtmlBuilder sb, SafeHtml html) {
            sb.appendHtmlConstant("<div class='" + LIST_VIEW_STYLE.item() + "'>");
            sb.append(html);
            sb.appendHtmlConstant("</div>");
        }
    };

    private final HorizontalLayoutContainer mainContainer = new HorizontalLayoutContainer();
    /**
     * Stays null unless a proxy was supplied or the metadata lists more than one document type;
     * createSelectableView checks this.
     */
    private ListView<RecordValue, String> listView;
    private DocumentsView documentsView;
    private final String sectionId;
    /**
     * Set in createSelectableView; initDocumentsView needs it already in place.
     */
    private SelectableViewGridCardDelegate selectableViewDelegate;
    private StimateIntermediateResponseParameter dialogMetadata;
    private Label infoLabel;

    public AmountDocumentsView(String sectionId, RpcProxy<ListLoadConfig, ListLoadResult<RecordValue>> proxy) {
        super();
        this.sectionId = sectionId;
        initWidget(mainContainer);
        // Without a proxy, a list can only come later from the metadata.
        if (proxy != null) {
            initListView(proxy);
        }
    }

    private void initListView(RpcProxy<ListLoadConfig, ListLoadResult<RecordValue>> proxy) {
        // The store keys records by their key property and the list shows their value property as
        // the label.
        listView = new ListView<RecordValue, String>(new ListStore<>(RecordValueProperties.INSTANCE.key()), RecordValueProperties.INSTANCE.value(), appearance);
        listView.addStyleName(LIST_VIEW_STYLE.listBackground());
        ListLoader<ListLoadConfig, ListLoadResult<RecordValue>> loader = new ListLoader<>(proxy);
        listView.setLoader(loader);
        // Every load replaces the whole store contents rather than appending.
        loader.addLoadHandler((LoadEvent<ListLoadConfig, ListLoadResult<RecordValue>> event) -> listView.getStore().replaceAll(event.getLoadResult().getData()));
        listView.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        listView.getSelectionModel().addSelectionHandler(e -> {
            // The selected record's id is the document configuration id, and no document is
            // preselected.
            initDocumentsView(e.getSelectedItem().getId(), null);
        });
        // The list takes a fixed 120 pixels; the hint label fills the remaining width until a type
        // is chosen.
        mainContainer.add(listView, new HorizontalLayoutContainer.HorizontalLayoutData(120D, 1));
        mainContainer.add(infoLabel = new Label("Выберите тип документа слева"), new HorizontalLayoutContainer.HorizontalLayoutData(1, 1D));
        // Calls the proxy immediately, so the list fills while the widget is being built.
        loader.load();
    }

    private void initDocumentsView(String docCfgId, String docId) {
        // The hint and any previous documents view are removed first, so only one right-hand pane
        // is shown.
        if (infoLabel != null) {
            infoLabel.removeFromParent();
        }
        if (documentsView != null) {
            documentsView.removeFromParent();
        }
        documentsView = new DocumentsView(new DocumentViewSettingsBuilder().objType(docCfgId).sectionId(sectionId).select(docId).dialogMetadata(dialogMetadata).build());
        SelectableView sv = documentsView.createSelectableView(null);
        // Points the returned delegate at the new view so selection queries reach the current
        // documents.
        selectableViewDelegate.setDelegate(sv);
        mainContainer.add(sv.asWidget(), new HorizontalLayoutContainer.HorizontalLayoutData(1, 1D));
        // Cached sizes are cleared and layout forced so the newly added pane gets its share of the
        // width.
        mainContainer.clearSizeCache();
        mainContainer.forceLayout();
    }

    @Override
    public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
        this.dialogMetadata = dialogMetadata;
        selectableViewDelegate = new SelectableViewGridCardDelegate(true) {
            @Override
            public Widget asWidget() {
                return AmountDocumentsView.this.asWidget();
            }
        };
        // Chooses the layout: several "SelectDocument" entries give a type list, one entry opens
        // its documents directly, and none falls back to "ObjType".
        if (dialogMetadata.asMap().containsKey("SelectDocument")) {
            if (dialogMetadata.asMap().get("SelectDocument").asList().size() > 1) {
                // For example, three entries give a three-item list built locally from their
                // DocCfgID and Name, with no server call.
                initListView(new RpcProxy<ListLoadConfig, ListLoadResult<RecordValue>>() {
                    @Override
                    public void load(ListLoadConfig loadConfig, final AsyncCallback<ListLoadResult<RecordValue>> callback) {
                        List<RecordValue> dataList = new ArrayList<>();
                        for (StimateIntermediateResponseParameter sirp : dialogMetadata.asMap().get("SelectDocument").asList()) {
                            dataList.add(new RecordValue(sirp.asString("DocCfgID"), sirp.asString("Name")));
                        }
                        callback.onSuccess(new ListLoadResultBean<>(dataList));
                    }
                });
            } else {
                // The single entry's ObjRef is passed so that document is preselected.
                StimateIntermediateResponseParameter doc = dialogMetadata.asMap().get("SelectDocument").asList().get(0);
                initDocumentsView(doc.asString("DocCfgID"), doc.asString("ObjRef"));
            }
        } else {
            String objType = dialogMetadata.asString("ObjType");
            // If a list already exists, the user picks a type from it instead; with neither a list
            // nor an ObjType, only the delegate is returned.
            if (listView == null && objType != null) {
                initDocumentsView(objType, dialogMetadata.asString("ObjRef"));
            }
        }
        return selectableViewDelegate;
    }
}
