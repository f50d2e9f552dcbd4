/*
 * Shows one document record set that can be switched between a grid view and a card view. The
 * constructor places a toolbar with a "cv" button above a CardLayoutContainer and calls init,
 * which asks for document metadata for fixed ids. When that succeeds, it builds a
 * RecordSetControl, creates both views from the control's loader, the shared context and one
 * column factory, and adds them as cards. The grid becomes the active view and a first refresh is
 * requested. changeView then swaps which view both the control and the card container use, and the
 * actions from createActions act on the control.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox.stimategrid;

import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.DocumentColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.CardRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsRpcRequestBuilder;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestStimateGrid extends Composite {
    final VerticalLayoutContainer container = new VerticalLayoutContainer();
    /**
     * Holds both views as cards so that only the active one is visible.
     */
    private CardLayoutContainer cardLayoutContainer = new CardLayoutContainer();
    private RecordSetControl recordSetControl;
    private GridRecordSetView2 gridRecordSetView2;
    private CardRecordSetView2 cardRecordSetView2;
    /**
     * Starts true because init makes the grid the control's first view; changeView keeps it in
     * step with each swap.
     */
    boolean isGrid = true;

    public TestStimateGrid() {
        ToolBar toolBar = new ToolBar();
        // Pressing "cv" before the metadata call in init has succeeded does nothing, because
        // recordSetControl and the views are still null.
        toolBar.add(new TextButton("cv", (SelectEvent.SelectHandler) e -> changeView()));
        container.add(toolBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        container.add(cardLayoutContainer, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

        initWidget(container);

        // The metadata request is asynchronous, so the views and recordSetControl appear only
        // later, in the success callback.
        init();
    }

    private void changeView() {
        if (recordSetControl == null) {
            return;
        }
        // The control's view and the visible card are always switched together, and isGrid is
        // flipped afterwards to record the new state.
        if (isGrid) {
            recordSetControl.setView(cardRecordSetView2);
            cardLayoutContainer.setActiveWidget(cardRecordSetView2);
        } else {
            recordSetControl.setView(gridRecordSetView2);
            cardLayoutContainer.setActiveWidget(gridRecordSetView2);
        }
        isGrid = !isGrid;
    }

    /**
     * init uses RECORD_SET_ID as the section id and DOCUMENT_TYPE as the document config id.
     */
    private static final String RECORD_SET_ID = "205";
    private static final String DOCUMENT_TYPE = "3008";


    /**
     * Each action's lambda reads the recordSetControl field when it runs, not when it is built, so
     * calling this before the control is assigned in success still works.
     */
    private ActionsList createActions() {
        return ActionsBuilder.create()
                .action("save", (Runnable) () -> recordSetControl.saveRecord())
                .hint("Сохранить")
                .icon(DefaultResources.INSTANCE.iconSave())
                .hotkey("Ctrl+S")

                .action("delete", (Runnable) () -> recordSetControl.deleteRecords())
                .hint("Удалить")
                .icon(DefaultResources.INSTANCE.remove())
                .hotkey("Ctrl+Del")

                .action("create", (Runnable) () -> recordSetControl.createRecord())
                .hint("Новая запись")
                .icon(CommonResources.$.actionCreate())
                .hotkey("Insert")

                .action("rejectChanges", (Runnable) () -> recordSetControl.rejectChanges())
                .hint("Отменить изменения")
                .icon(DefaultResources.INSTANCE.iconCancel())

                .action("createChild", (Runnable) () -> recordSetControl.createChildRecord())
                .hint("Новая подчиненная запись")
                .icon(CommonResources.$.actionCreate())
                .buildActionsList();
    }

    private Menu createMenu(ActionsList actionsList) {
        Menu menu = new Menu();
        // The actions are added to the new menu only, and that menu becomes the record set
        // context's menu.
        actionsList.addTo(new HasWidgets[]{menu});
        return menu;
    }

    private void init() {
        String sectionId = RECORD_SET_ID;
        String docCfgId = DOCUMENT_TYPE;
        // This context is used for the column factory; an equal one made with the same ids is
        // given to the request builder in success.
        DocumentContext documentContext = DocumentContext.forMaster(docCfgId, sectionId);
        DocumentsService.Async.getDocumentsMetadata(sectionId, docCfgId, new BaseAsyncCallback<DocumentMetadata>(this) {
            @Override
            protected void success(DocumentMetadata result) {
                DocumentsRpcRequestBuilder documentsRpcRequestBuilder = new DocumentsRpcRequestBuilder(DocumentContext.forMaster(docCfgId, sectionId));

                ActionsList al = createActions();
                RecordSetContext<DocumentMetadata> recordSetContext = new RecordSetContext((BaseTableMetadata) result);
                recordSetContext.setMenu(createMenu(al));

                recordSetControl = new RecordSetControl(documentsRpcRequestBuilder, recordSetContext);
                // The column factory receives the control, so it has to be created after
                // recordSetControl is assigned.
                DocumentColumnConfigsFactory columnConfigsFactory = new DocumentColumnConfigsFactory(documentContext, recordSetControl);

                // Both views get the same loader from the control, the same context and the same
                // column factory.
                gridRecordSetView2 = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, columnConfigsFactory);
                cardRecordSetView2 = new CardRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, columnConfigsFactory);
                cardLayoutContainer.add(gridRecordSetView2);
                cardLayoutContainer.add(cardRecordSetView2);
                // The grid is set first to match isGrid's starting value of true.
                recordSetControl.setView(gridRecordSetView2);

                // The first load is requested only after the control has its grid view.
                recordSetControl.refresh(null);

                // Keyboard events across the whole container reach the actions, so hotkeys such as
                // Ctrl+S and Insert work on both the toolbar and the views.
                al.setKeyboardEventsTargets(new Widget[]{container});
                // Both cards are added after the container was first laid out, so a layout is
                // forced for them to get their size.
                container.forceLayout();
            }
        });
    }
}
